package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    public static boolean isTileBoardNavigation() {
        return IPConstants.getKeySafely(NAVIGATION_TYPE).equalsIgnoreCase("tileboard");
    }

    public static boolean isDashBoardNavigation() {
        return IPConstants.getKeySafely(NAVIGATION_TYPE).equalsIgnoreCase("dashboard");
    }

    public static boolean isMenuNavigation() {
        return IPConstants.getKeySafely(NAVIGATION_TYPE).equalsIgnoreCase("menu");
    }

    /**
     * The glyph code of the navbar's left button: the menu in menu navigation for a screen that is
     * not a child, else back.
     */
    public static String getLeftIcon(Activity activity) {
        return isMenuNavigation() && !isChildContainer(activity) ? "f036" : "f053";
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

    /**
     * A controller's title: the setting its title_key names, localized; else the title_key
     * itself, else its instance id.
     */
    public static String getTitle(Context context, Map<String, String> controller) {
        String key = controller.get("title_key");
        if (key == null) {
            return Utils.parseObjectToString(controller.get("instance_id"));
        }
        String title = StringUtils.localize(context, IPConstants.hasKeySafely(key) ? IPConstants.getKeySafely(key) : key);
        return title.length() > 0 ? title : key;
    }

    /**
     * Lists the titles of the app's controllers in the list; a tap opens the controller (see
     * openController).
     */
    public static void listControllers(final Activity activity, ListView list, final boolean menu) {
        List<String> titles = new ArrayList<String>();
        for (Map<String, String> controller : NavigationFactory.getInstance().getControllers(activity)) {
            titles.add(getTitle(activity, controller));
        }
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openController(activity, position, menu);
            }
        });
    }

    /**
     * Opens the app's controller at position from the activity; false when it has no screen. From
     * the menu, the screen opens as the new root (isNotChild) in place of the screens open, and
     * the menu remembers its position.
     */
    public static boolean openController(Activity activity, int position, boolean menu) {
        Intent intent = NavigationFactory.getInstance().getIntent(activity, NavigationFactory.getInstance().getControllers(activity).get(position));
        if (intent == null) {
            return false;
        }
        if (menu) {
            AppPreference.getInstance(activity).putInt("menu_last_pos", position);
            Utils.copyBundleValue("isNotChild", true, intent);
            UIService.clearLevelStack();
        }
        activity.startActivity(intent);
        return true;
    }
}
