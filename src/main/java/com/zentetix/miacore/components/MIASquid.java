package com.zentetix.miacore.components;

import android.app.Activity;
import android.content.Context;

import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Resolves "squids": placeholder strings of the form {{name}} that stand for the app setting
 * named name, e.g. "{{userid}}". Selectors under .context, e.g. "{{.context.user.name}}", are
 * squids too: they select a value of a context (getContext); they name no setting, so get leaves
 * them unchanged.
 */
public class MIASquid {

    private static final String OPEN = "{{";
    private static final String CLOSE = "}}";
    private static final String CONTEXT = ".context";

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

    /**
     * The value that a .context squid selects in the context, e.g. "{{.context.user.name}}" the
     * name of its user, as text; null when the context (which may be null) has none. Any other
     * text is resolved as by get.
     */
    public static String getContext(Map<String, Object> context, String text) {
        String name = isSquid(text) ? text.substring(OPEN.length(), text.length() - CLOSE.length()).trim() : "";
        if (!name.startsWith(CONTEXT)) return get(null, text);
        Object value = context;
        for (String key : name.substring(CONTEXT.length()).split("\\.")) {
            if (key.length() == 0) continue;
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
        }
        return value != null ? value.toString() : null;
    }

    /**
     * As getContext with the container's context (none for a null container).
     */
    public static String getContext(MIABaseContainer container, String text) {
        return getContext(container != null ? JSONUtils.JSONObjectToHashMap(container.getContextManager().get()) : null, text);
    }

    /**
     * As getContext with the context the activity's intent carries, the one its screen's own
     * container starts with (components_context, controller_args and controller_context).
     */
    public static String getContext(Activity activity, String text) {
        ContextManager context = ContextManager.getFromIntent(activity != null ? activity.getIntent() : null);
        context.addAll(ConfigurationUtils.getContext(activity != null ? activity.getIntent() : null));
        return getContext(JSONUtils.JSONObjectToHashMap(context.get()), text);
    }
}
