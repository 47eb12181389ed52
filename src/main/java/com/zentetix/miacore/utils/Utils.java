package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.push.PushNotificationManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers shared by the screens: intent extras, display sizes, drawables and icon glyphs.
 */
public class Utils {

    /**
     * Puts value into the intent's extras under key, keeping its type: String, Boolean, Integer,
     * Long, Float, Double, other Serializable and Parcelable values as they are, anything else
     * (a JSONObject, for example) as its toString() text. A null value or intent is ignored.
     */
    public static void copyBundleValue(String key, Object value, Intent intent) {
        if (intent == null || value == null) return;
        if (value instanceof String) {
            intent.putExtra(key, (String) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(key, (boolean) (Boolean) value);
        } else if (value instanceof Integer) {
            intent.putExtra(key, (int) (Integer) value);
        } else if (value instanceof Long) {
            intent.putExtra(key, (long) (Long) value);
        } else if (value instanceof Float) {
            intent.putExtra(key, (float) (Float) value);
        } else if (value instanceof Double) {
            intent.putExtra(key, (double) (Double) value);
        } else if (value instanceof Serializable) {
            intent.putExtra(key, (Serializable) value);
        } else if (value instanceof Parcelable) {
            intent.putExtra(key, (Parcelable) value);
        } else {
            intent.putExtra(key, value.toString());
        }
    }

    /**
     * Copies every entry of values into the intent's extras (see copyBundleValue). A null map is
     * ignored.
     */
    public static void copyBundleValues(Map<String, ?> values, Intent intent) {
        if (values == null) return;
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            copyBundleValue(entry.getKey(), entry.getValue(), intent);
        }
    }

    /**
     * The extra under key, or null when the intent is null or has no such extra.
     */
    public static Object getBundleValue(Intent intent, String key) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        return extras != null ? extras.get(key) : null;
    }

    /**
     * All the intent's extras by key; empty when there are none.
     */
    public static HashMap<String, Object> getBundleValues(Intent intent) {
        HashMap<String, Object> values = new HashMap<>();
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                values.put(key, extras.get(key));
            }
        }
        return values;
    }

    public static boolean hasBundleValue(Intent intent, String key) {
        return intent != null && intent.hasExtra(key);
    }

    public static void removeBundleValue(Intent intent, String key) {
        if (intent != null) intent.removeExtra(key);
    }

    /**
     * A rounded rectangle whose fill runs from solidColor at the top to gradientColor at the
     * bottom, with a border of borderWidth px in borderColor (dashed with dashes and gaps of
     * dashWidth px, or solid when dashWidth is 0) and corners of cornerRadius px.
     */
    public static Drawable getCustomDrawable(Context context, int solidColor, int borderColor, int gradientColor,
                                             float borderWidth, int cornerRadius, float dashWidth) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { solidColor, gradientColor });
        drawable.setCornerRadius(cornerRadius);
        drawable.setStroke(Math.round(borderWidth), borderColor, dashWidth, dashWidth);
        return drawable;
    }

    /**
     * The display width in pixels.
     */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The display's long side over its short side, e.g. about 1.78 for 16:9, whatever the
     * orientation.
     */
    public static double getDisplayRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double width = metrics.widthPixels;
        double height = metrics.heightPixels;
        return Math.max(width, height) / Math.min(width, height);
    }

    /**
     * The HTML entity of an icon font glyph given by its hex code, for Html.fromHtml: "f1e0" gives
     * the entity of U+F1E0. "" for a null or empty code.
     */
    public static String getIconCharacter(String code) {
        return isNotEmpty(code) ? "&#x" + code + ";" : "";
    }

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    /**
     * The object's text, or "" for null.
     */
    public static String parseObjectToString(Object object) {
        return object != null ? object.toString() : "";
    }

    /**
     * Forgets the navigation the splash kept for after a login at start-up.
     */
    public static void removeStoredData(Context context) {
        ObjectStore store = new ObjectStore(context);
        store.remove("storedNavigationClassForPostLogin");
        store.remove("storedNavigationBundleForPostLogin");
    }

    /**
     * The device's push token, as PushNotificationManager stored it; "" before that.
     */
    public static String getDeviceToken(Context context) {
        String token = new ObjectStore(context).get(PushNotificationManager.DEVICE_TOKEN, String.class);
        return token != null ? token : "";
    }
}
