package com.zentetix.miacore.core;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

/**
 * The start-up advertisement that the splash opens when the setting app_std_smart_clip_adv is
 * YES. The ad service is not rebuilt: the screen shows nothing and goes on to the main navigation
 * as soon as UIService is bound.
 */
public class SmartClipActivity extends UIServiceBaseActivity {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        if (uiServiceBound) {
            startActivity(new Intent(this, NavigationHelper.getNavActivity()));
            finish();
        }
    }
}
