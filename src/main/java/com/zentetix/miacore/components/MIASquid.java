package com.zentetix.miacore.components;

import android.content.Context;

import com.zentetix.miacore.core.IPConstants;

/**
 * Resolves "squids": placeholder strings of the form {{name}} that stand for the app setting
 * named name, e.g. "{{userid}}". Selectors under .context, e.g. "{{.context.user.name}}", are
 * squids too, but name no setting, so get leaves them unchanged.
 */
public class MIASquid {

    private static final String OPEN = "{{";
    private static final String CLOSE = "}}";

    /**
     * True for a whole string {{name}} with a name; false for null.
     */
    public static boolean isSquid(String text) {
        return text != null && text.length() > OPEN.length() + CLOSE.length() && text.startsWith(OPEN) && text.endsWith(CLOSE);
    }

    /**
     * The setting a squid names, or the text unchanged when it is no squid or names no setting.
     */
    public static String get(Context context, String text) {
        if (!isSquid(text)) return text;
        String name = text.substring(OPEN.length(), text.length() - CLOSE.length()).trim();
        return IPConstants.hasKeySafely(name) ? IPConstants.getKeySafely(name) : text;
    }
}
