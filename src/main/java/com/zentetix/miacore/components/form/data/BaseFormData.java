package com.zentetix.miacore.components.form.data;

import android.app.Activity;
import android.widget.LinearLayout;

import com.zentetix.miacore.components.form.fields.FormField;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Fills a form from data it was sent ("dataChanged"). This one sets every field, hidden ones
 * too, whose name is a key of the data (ignoring case) to that key's value, e.g. a session's
 * tokens into hidden fields. A model provider (the form's args.model_provider_class) extends it
 * with the same constructor and overrides updateView.
 */
public class BaseFormData {

    protected final Activity activity;
    protected final LinearLayout form;
    protected final JSONObject data;
    protected final JSONObject componentJson;

    public BaseFormData(Activity activity, LinearLayout form, JSONObject data, JSONObject componentJson) {
        this.activity = activity;
        this.form = form;
        this.data = data;
        this.componentJson = componentJson;
    }

    public void updateView() {
        if (data == null) return;
        for (FormField field : FormField.fieldsOf(form)) {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equalsIgnoreCase(field.onFieldRequested())) {
                    field.onSetValueRequested(data.opt(key));
                }
            }
        }
    }
}
