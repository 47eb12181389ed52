package com.zentetix.miacore.utils;

import com.zentetix.miacore.core.SettingsManager;

import java.util.Map;

/**
 * Turns the screen names a push notification gives into those of the settings' controllers: a
 * section is a controller type (its "controller"), an activity a controller name (its
 * "android_controller"). Names match ignoring case.
 */
public class ClassUtils {

    /**
     * The controller name as the settings spell it, or the name itself when no controller has it.
     */
    public static String getActivity(String name) {
        String found = find("android_controller", name, "android_controller");
        return found != null ? found : name;
    }

    /**
     * The controller type as the settings spell it, or the section itself when no controller has it.
     */
    public static String getSection(String section) {
        String found = find("controller", section, "controller");
        return found != null ? found : section;
    }

    /**
     * The name of the first controller of this type, or null.
     */
    public static String getActivityFromSection(String section) {
        return find("controller", section, "android_controller");
    }

    /**
     * The type of the first controller with this name, or null.
     */
    public static String getSectionFromActivity(String activity) {
        return find("android_controller", activity, "controller");
    }

    /**
     * The controller name that a legacy controller class stands for: the name of the first
     * controller of that type (e.g. "componentcontainer"), else the class itself; null for null.
     */
    public static String convertFromLegacyName(String controllerClass) {
        String found = getActivityFromSection(controllerClass);
        return found != null ? found : controllerClass;
    }

    private static String find(String key, String value, String resultKey) {
        for (Map<String, String> controller : SettingsManager.getInstance().getAllControllers()) {
            if (value != null && value.equalsIgnoreCase(controller.get(key))) {
                return controller.get(resultKey);
            }
        }
        return null;
    }
}
