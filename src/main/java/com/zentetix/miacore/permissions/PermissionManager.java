/*
 * Answers permission requests in two steps that share one map of pending requests. buildRequest
 * expands each requested group into its permissions, checks each one, and either runs the callback
 * at once or asks the user under a fresh request code and stores what it learned. The activity
 * must then pass the system's answer to onRequestPermissionsResult, which takes the stored request
 * out of the map, sorts the asked-for permissions into granted and denied, and runs the stored
 * callback. The shared manager is held statically and must be set with setInstance before
 * getInstance is used.
 */
package com.zentetix.miacore.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Checks runtime permissions and asks the user for the permission groups a screen needs. The
 * answer comes back to the activity, which hands it to onRequestPermissionsResult.
 */
public class PermissionManager {

    /**
     * The runtime permissions of each permission group.
     */
    private static final HashMap<String, String[]> GROUPS = new HashMap<String, String[]>() {
        {
            // Each group expands to all the permissions listed for it, and each permission is
            // checked and answered on its own, so a group such as STORAGE can end with its read
            // permission granted and its write permission denied.
            put(Manifest.permission_group.LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            put(Manifest.permission_group.CAMERA, new String[]{Manifest.permission.CAMERA});
            put(Manifest.permission_group.STORAGE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            put(Manifest.permission_group.CONTACTS, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS});
            put(Manifest.permission_group.CALENDAR, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR});
            put(Manifest.permission_group.MICROPHONE, new String[]{Manifest.permission.RECORD_AUDIO});
            put(Manifest.permission_group.PHONE, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE});
            put(Manifest.permission_group.SMS, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS});
            put(Manifest.permission_group.SENSORS, new String[]{Manifest.permission.BODY_SENSORS});
        }
    };

    private static PermissionManager instance;

    /**
     * Requests that are waiting for the user, keyed by the request code sent with them; an entry
     * is added only when something had to be asked and is removed by its answer.
     */
    private final HashMap<Integer, Pending> pending = new HashMap<>();
    /**
     * Post-incremented for each request that is sent, so the first request uses code 1 and the
     * next uses 2.
     */
    private int nextRequestCode = 1;

    public static void setInstance(PermissionManager manager) {
        instance = manager;
    }

    /**
     * Null until setInstance has run.
     */
    public static PermissionManager getInstance() {
        return instance;
    }

    public boolean checkPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user for the permissions of the groups that are not granted yet. An entry that is
     * no known group is taken as a permission name. When nothing is missing the callback runs at
     * once; otherwise it runs when the answer reaches onRequestPermissionsResult.
     */
    public void buildRequest(Activity activity, String[] groups, ResponseCallback callback) {
        // Holds each group that has at least one permission still missing, listed once, in the
        // order the groups were passed.
        ArrayList<String> groupsRequested = new ArrayList<>();
        ArrayList<Permission> granted = new ArrayList<>();
        ArrayList<Permission> missing = new ArrayList<>();

        if (groups != null) {
            for (String group : groups) {
                // A name that is not a key of GROUPS becomes a one-permission group, so passing
                // Manifest.permission.CAMERA checks that permission alone, with the name itself as
                // its group.
                String[] names = GROUPS.containsKey(group) ? GROUPS.get(group) : new String[]{group};
                for (String name : names) {
                    Permission permission = new Permission(name, group);
                    if (checkPermission(activity, name)) {
                        granted.add(permission);
                    } else {
                        missing.add(permission);
                        if (!groupsRequested.contains(group)) {
                            groupsRequested.add(group);
                        }
                    }
                }
            }
        }

        // A null or empty groups array also ends here: all three lists are empty, because a group
        // is recorded only when one of its permissions is missing.
        if (missing.isEmpty()) {
            callback.onResponseReady(groupsRequested, granted, new ArrayList<Permission>());
            return;
        }

        String[] names = new String[missing.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = missing.get(i).getName();
        }
        int requestCode = nextRequestCode++;
        // The request is stored before the system is asked, so the answer, which reaches the
        // activity later, can find it by its code.
        pending.put(requestCode, new Pending(groupsRequested, granted, missing, callback));
        ActivityCompat.requestPermissions(activity, names, requestCode);
    }

    /**
     * The activity's answer to a request made by buildRequest: runs that request's callback.
     * Answers to other requests are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry means a second answer with the same code finds nothing and is
        // ignored.
        Pending request = pending.remove(requestCode);
        if (request == null) {
            return;
        }

        ArrayList<Permission> denied = new ArrayList<>();
        for (Permission permission : request.missing) {
            // Each permission is matched by name, not by position. For example, if permissions is
            // [FINE, COARSE] and grantResults is [GRANTED, DENIED], FINE goes to granted and
            // COARSE to denied; if both arrays are empty, every missing permission is denied.
            int index = Arrays.asList(permissions).indexOf(permission.getName());
            if (index >= 0 && index < grantResults.length && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                request.granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        // granted is the list stored at request time, so it holds the permissions already granted
        // before the request plus the ones granted now.
        request.callback.onResponseReady(request.groupsRequested, request.granted, denied);
    }

    private static class Pending {
        private final ArrayList<String> groupsRequested;
        private final ArrayList<Permission> granted;
        private final ArrayList<Permission> missing;
        private final ResponseCallback callback;

        private Pending(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> missing, ResponseCallback callback) {
            this.groupsRequested = groupsRequested;
            this.granted = granted;
            this.missing = missing;
            this.callback = callback;
        }
    }
}
