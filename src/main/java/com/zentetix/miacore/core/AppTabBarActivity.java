package com.zentetix.miacore.core;

import android.os.Bundle;

/**
 * The root of the tab-bar navigation. Its screen (the tabs) comes with the navigation issue.
 */
public class AppTabBarActivity extends UIServiceBaseActivity {

    private static AppTabBarActivity instance;

    /**
     * The tab bar while it is open, else null.
     */
    public static AppTabBarActivity getAppTabBarActivity() {
        return instance;
    }

    public UIService getUiService() {
        return uiservice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
