package com.zentetix.miacore.core;

import java.util.HashMap;

/**
 * The app's settings, held for every screen once they have been loaded.
 */
public class IPConstants {

    /**
     * The app settings by key; null until the settings are loaded.
     */
    public static HashMap<String, String> app_settings;

    /**
     * The beacon regions of the settings; null when the settings give none.
     */
    public static HashMap<String, String>[] ibeacons_settings;

    /**
     * The setting under key, or "" when there are no settings or no such key. Never null.
     */
    public static String getKeySafely(String key) {
        if (!hasKeySafely(key)) return "";
        String value = app_settings.get(key);
        return value == null ? "" : value;
    }

    public static boolean hasKeySafely(String key) {
        return app_settings != null && key != null && app_settings.containsKey(key);
    }
}
