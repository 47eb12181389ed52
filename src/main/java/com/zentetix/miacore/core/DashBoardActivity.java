package com.zentetix.miacore.core;

import android.os.Bundle;
import android.widget.ListView;

import com.zentetix.miacore.R;

/**
 * The root of the dashboard navigation: the list of the app's controllers; a tap opens one.
 */
public class DashBoardActivity extends UIServiceBaseActivity {

    private static DashBoardActivity instance;

    /**
     * The dashboard while it is open, else null.
     */
    public static DashBoardActivity getDashBoardActivity() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.controller_list);
        NavigationHelper.listControllers(this, (ListView) findViewById(R.id.controllers), false);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
