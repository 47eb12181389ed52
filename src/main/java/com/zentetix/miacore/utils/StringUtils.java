package com.zentetix.miacore.utils;

import android.content.Context;

import java.util.Locale;

/**
 * Localizes configured texts through the app's string resources.
 */
public class StringUtils {

    /**
     * The resource-name form of a text: trimmed, lower case, and every character other than
     * a-z, 0-9 and '_' turned into '_'. For example "Card Title" gives "card_title".
     */
    public static String normalizeForLocalization(String text) {
        return text.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    /**
     * The string resource named after the text's resource-name form, or the text itself when
     * there is none.
     */
    public static String localize(Context context, String text) {
        return getString(context, normalizeForLocalization(text), text);
    }

    /**
     * The string resource named exactly as the text, or the text itself when there is none.
     */
    public static String localizeRaw(Context context, String text) {
        return getString(context, text, text);
    }

    private static String getString(Context context, String name, String fallback) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getResources().getString(id) : fallback;
    }
}
