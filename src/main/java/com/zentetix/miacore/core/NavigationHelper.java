package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;

import com.zentetix.miacore.utils.Utils;

/**
 * Tells the app's navigation type (the setting app_std_navigation_type: "tabbar", "dashboard" or
 * "menu") and how a screen was opened (as a child, a tab or from a push), from its intent's
 * extras.
 */
public class NavigationHelper {

    private static final String NAVIGATION_TYPE = "app_std_navigation_type";

    /**
     * The root screen of the main navigation: the dashboard, the sliding menu, else the tab bar.
     */
    public static Class<?> getNavActivity() {
        if (isDashBoardNavigation()) {
            return DashBoardActivity.class;
        }
        if (isMenuNavigation()) {
            return SlidingNavigationActivity.class;
        }
        return AppTabBarActivity.class;
    }

    public static boolean isTabBarNavigation() {
        return IPConstants.getKeySafely(NAVIGATION_TYPE).equalsIgnoreCase("tabbar");
    }

    public static boolean isDashBoardNavigation() {
        return IPConstants.getKeySafely(NAVIGATION_TYPE).equalsIgnoreCase("dashboard");
    }

    public static boolean isMenuNavigation() {
        return IPConstants.getKeySafely(NAVIGATION_TYPE).equalsIgnoreCase("menu");
    }

    /**
     * Opened as a child screen: the extra isChild is true, as a Boolean or as text. False for a null
     * activity.
     */
    public static boolean isChildContainer(Activity activity) {
        return activity != null && isChildContainer(activity.getIntent());
    }

    public static boolean isChildContainer(Intent intent) {
        return isTrue(intent, "isChild");
    }

    /**
     * Opened as a tab of the tab bar (extra isTab).
     */
    public static boolean isTabContainer(Activity activity) {
        return isTrue(activity.getIntent(), "isTab");
    }

    /**
     * Opened from a push notification (extra isPush).
     */
    public static boolean isPushContainer(Activity activity) {
        return isTrue(activity.getIntent(), "isPush");
    }

    private static boolean isTrue(Intent intent, String key) {
        return "true".equalsIgnoreCase(String.valueOf(Utils.getBundleValue(intent, key)));
    }
}
