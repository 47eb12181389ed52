package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;

import org.json.JSONObject;

/**
 * A toggle (control_type "toggle"): the switch or check box form_field_toggle of its layout. Its
 * value is a Boolean; it is valid when on (a required toggle is one that must be accepted, as
 * the privacy terms). A tap on it is an interaction (the form's field_interaction).
 */
public class ToggleField extends FormField {

    private final CompoundButton toggle;
    private boolean on;

    public ToggleField(MIAFormComponent form, Context context, LinearLayout parent, JSONObject json, boolean hidden) {
        super(form, context, parent, json, hidden);
        toggle = view != null ? (CompoundButton) view.findViewById(R.id.form_field_toggle) : null;
        onSetValueRequested(this.json.opt("value"));
        if (toggle != null) {
            toggle.setOnCheckedChangeListener((button, isChecked) -> {
                on = isChecked;
                changed(on);
            });
            toggle.setOnClickListener(v -> {
                if (form != null) form.onFieldInteraction(ToggleField.this);
            });
        }
    }

    /** True for Boolean true, a non-zero number, or "1", "true", "yes" or "on" (any case). */
    static boolean isOn(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value == null || value == JSONObject.NULL) return false;
        String text = value.toString().trim().toLowerCase();
        return text.equals("1") || text.equals("true") || text.equals("yes") || text.equals("on");
    }

    @Override
    public boolean checkFieldValidity() {
        return on;
    }

    @Override
    public Object onGetValueRequested() {
        return on;
    }

    @Override
    public void onSetValueRequested(Object value) {
        boolean next = isOn(value);
        if (toggle != null) toggle.setChecked(next);
        on = next;
    }
}
