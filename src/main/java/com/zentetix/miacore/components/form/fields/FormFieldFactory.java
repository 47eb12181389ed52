package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.widget.LinearLayout;

import com.zentetix.miacore.components.MIAFormComponent;

import org.json.JSONObject;

/**
 * Makes the field of a configuration entry: hidden → HiddenField; by "control_type" (any case),
 * "toggle" → ToggleField, "button" → ButtonField, anything else ("text" or none) → TextField.
 * Never returns null.
 */
public class FormFieldFactory {

    public static FormField createFormField(MIAFormComponent form, Context context, LinearLayout parent, JSONObject json, boolean hidden) {
        if (hidden) return new HiddenField(form, context, parent, json, true);
        String type = json != null ? json.optString("control_type").toLowerCase() : "";
        switch (type) {
            case "toggle": return new ToggleField(form, context, parent, json, false);
            case "button": return new ButtonField(form, context, parent, json, false);
            default: return new TextField(form, context, parent, json, false);
        }
    }
}
