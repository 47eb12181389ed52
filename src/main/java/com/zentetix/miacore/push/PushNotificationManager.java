package com.zentetix.miacore.push;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Asks the user to allow push notifications (a runtime permission from Android 13), registers the
 * device for them when allowed and tells its callback the answer. The push service is not rebuilt:
 * the device token is an id made once on this device and kept in the ObjectStore under
 * DEVICE_TOKEN (Utils.getDeviceToken).
 */
public class PushNotificationManager {

    /**
     * Told the user's answer: true when push notifications are allowed.
     */
    public interface PushNotificationManagerCallback {
        void onRequestDone(boolean response);
    }

    public static final String DEVICE_TOKEN = "device_token";

    private final Activity activity;

    private PushNotificationManagerCallback callback;

    public PushNotificationManager(Activity activity, PushNotificationManagerCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void setCallback(PushNotificationManagerCallback callback) {
        this.callback = callback;
    }

    public void requirePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            done(true);
            return;
        }
        PermissionManager.getInstance().buildRequest(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied) {
                done(denied.isEmpty());
            }
        });
    }

    private void done(boolean allowed) {
        ObjectStore store = new ObjectStore(activity);
        if (allowed && !store.contains(DEVICE_TOKEN)) {
            store.store(DEVICE_TOKEN, UUID.randomUUID().toString());
        }
        callback.onRequestDone(allowed);
    }
}
