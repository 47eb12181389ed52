package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds the intents that open the app's controllers (screens). The app sets the instance at
 * start.
 */
public class NavigationFactory {

    private static NavigationFactory instance;

    public NavigationFactory() {
    }

    public static void setInstance(NavigationFactory factory) {
        instance = factory;
    }

    /**
     * Null until setInstance has run.
     */
    public static NavigationFactory getInstance() {
        return instance;
    }

    /**
     * The intent that opens the controller with this instance id (see getIntent), or null when
     * there is no such controller or no activity for it.
     */
    public Intent getIntentByInstance(Context context, String instanceId) {
        if (instanceId == null) {
            return null;
        }
        return getIntent(context, SQLiteHelper.getInstance(context).getControllerByInstanceId(instanceId));
    }

    /**
     * The intent that opens the first controller named name (its android_controller) or shown by
     * an activity of that simple name; else an intent to the activity the Controller factory has
     * under name; else null. Names match ignoring case.
     */
    public Intent getIntentByName(Context context, String name) {
        for (ConcurrentHashMap<String, String> controller : SettingsManager.getInstance().getAllControllers()) {
            Class<?> activity = Factory.of(Controller.class).getControllerClass(controller.get("android_controller"));
            if (name.equalsIgnoreCase(controller.get("android_controller")) || (activity != null && name.equalsIgnoreCase(activity.getSimpleName()))) {
                return getIntent(context, controller);
            }
        }
        Class<?> activity = Factory.of(Controller.class).getControllerClass(name);
        return activity != null ? new Intent(context, activity) : null;
    }

    /**
     * A copy of the app's active controllers, those the navigation offers: changing it leaves the
     * settings as they are. A controller whose "active" is other than YES is left out (still opened
     * by its instance id); one without the flag is kept.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getControllers(Context context) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        for (ConcurrentHashMap<String, String> controller : SettingsManager.getInstance().getAllControllers()) {
            if (controller.get("active") == null || controller.get("active").equalsIgnoreCase("YES")) {
                controllers.add(controller);
            }
        }
        return controllers;
    }

    /**
     * The permission groups the screen of the intent needs: its extra "permissions" (from its
     * controller's settings), a comma-separated list; none without it.
     */
    public String[] getPermissionsFromObject(Intent intent) {
        String permissions = Utils.parseObjectToString(Utils.getBundleValue(intent, "permissions"));
        return permissions.length() == 0 ? new String[0] : permissions.split(",");
    }

    /**
     * Asks for the permissions the screen of the intent needs, then starts it from the activity,
     * whatever the answer.
     */
    public void startActivityAfterPermissionRequests(final Activity activity, final Intent intent) {
        PermissionManager.getInstance().buildRequest(activity, getPermissionsFromObject(intent), new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied) {
                activity.startActivity(intent);
            }
        });
    }

    /**
     * An intent to the activity the Controller factory has for the controller's
     * android_controller, carrying each of the controller's settings as an extra; null for no
     * controller or no activity.
     */
    public Intent getIntent(Context context, Map<String, String> controller) {
        if (controller == null) {
            return null;
        }
        Class<?> activity = Factory.of(Controller.class).getControllerClass(controller.get("android_controller"));
        if (activity == null) {
            return null;
        }
        Intent intent = new Intent(context, activity);
        Utils.copyBundleValues(controller, intent);
        return intent;
    }
}
