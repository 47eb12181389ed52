package com.zentetix.miacore.core;

import android.support.v4.app.FragmentActivity;

import com.zentetix.miacore.permissions.PermissionManager;

/**
 * The base of the app's screens: a support FragmentActivity that hands the answers to runtime
 * permission requests to PermissionManager, which made them.
 */
public class NFCBaseActivity extends FragmentActivity {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
