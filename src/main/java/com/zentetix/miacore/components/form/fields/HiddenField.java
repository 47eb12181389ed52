package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.widget.LinearLayout;

import com.zentetix.miacore.components.MIAFormComponent;

import org.json.JSONObject;

/**
 * A field of inline_model_conf.hidden_fields: no view, a value to serialize with the others (its
 * configured "value" at first, e.g. a constant the server wants, or one set later, e.g. a session
 * token by the prefill). It is valid when its value is not empty.
 */
public class HiddenField extends FormField {

    private Object value;

    public HiddenField(MIAFormComponent form, Context context, LinearLayout parent, JSONObject json, boolean hidden) {
        super(form, context, parent, json, true);
        Object first = this.json.opt("value");
        value = first == JSONObject.NULL ? null : first;
    }

    @Override
    public boolean checkFieldValidity() {
        return value != null && !value.toString().isEmpty();
    }

    @Override
    public Object onGetValueRequested() {
        return value;
    }

    @Override
    public void onSetValueRequested(Object value) {
        this.value = value == JSONObject.NULL ? null : value;
        changed(this.value);
    }
}
