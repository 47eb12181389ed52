package com.zentetix.miacore.core;

import android.os.Bundle;
import android.widget.ListView;

import com.zentetix.miacore.R;

/**
 * The root of the sliding-menu navigation: once UIService is bound it opens the controller the
 * menu showed last (the first at each start) as the new root, whose left menu lists the app's
 * controllers, and closes. It lists them too, for a controller that has no screen.
 */
public class SlidingNavigationActivity extends UIServiceBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_list);
        NavigationHelper.listControllers(this, (ListView) findViewById(R.id.controllers), true);
    }

    /**
     * Opens the root before the service shows a waiting push, so that the pushed screen opens over
     * it.
     */
    @Override
    protected void onUIServiceBound() {
        if (!NavigationFactory.getInstance().getControllers(this).isEmpty()
                && NavigationHelper.openController(this, AppPreference.getInstance(this).getInt("menu_last_pos"), true)) {
            finish();
        }
    }
}
