package com.zentetix.miacore.core;

import android.os.Bundle;

/**
 * The root of the dashboard navigation. Its screen comes with the navigation issue.
 */
public class DashBoardActivity extends UIServiceBaseActivity {

    private static DashBoardActivity instance;

    /**
     * The dashboard while it is open, else null.
     */
    public static DashBoardActivity getDashBoardActivity() {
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
