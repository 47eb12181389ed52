package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * One field of a MIAFormComponent, built from an entry of inline_model_conf.fields (or
 * hidden_fields) to which the form added "group_name".
 * <p>
 * Keys read: "name", "control_template" (the layout, lowercased, that shows the field),
 * "control_type" ("text", "toggle" or "button", see FormFieldFactory), "title" (the label,
 * localized), "value" (the first value, and the one clearField goes back to) and "rules" (style
 * rules: "#" for the field's root, else the android:tag of a view of the layout). The field's
 * root view is tagged with its name, so the form's own rules can style it by name.
 * <p>
 * Each change of the value tells the form (onUpdate) and fires the form's runtime signal
 * "s_&lt;name&gt;" with the new value.
 */
public abstract class FormField implements FormSerializationListener {

    protected final MIAFormComponent form;
    protected final Context context;
    protected final JSONObject json;
    private final boolean hidden;
    protected View view;

    public FormField(MIAFormComponent form, Context context, LinearLayout parent, JSONObject json, boolean hidden) {
        this.form = form;
        this.context = context;
        this.json = json != null ? json : new JSONObject();
        this.hidden = hidden;
        if (parent != null) {
            fieldsOf(parent).add(this);
        }
        if (!hidden && context != null) {
            int layout = context.getResources().getIdentifier(this.json.optString("control_template").toLowerCase(), "layout", context.getPackageName());
            if (layout != 0) {
                view = LayoutInflater.from(context).inflate(layout, parent, false);
                view.setTag(onFieldRequested());
                TextView title = view.findViewById(R.id.form_field_title);
                if (title != null) {
                    String text = localized("title");
                    title.setText(text);
                    title.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * The fields built in this form layout, hidden ones too, in the order they were built.
     */
    @SuppressWarnings("unchecked")
    public static List<FormField> fieldsOf(LinearLayout form) {
        if (form == null) return new ArrayList<>();
        Object fields = form.getTag(R.id.form_fields);
        if (!(fields instanceof List)) {
            fields = new ArrayList<FormField>();
            form.setTag(R.id.form_fields, fields);
        }
        return (List<FormField>) fields;
    }

    /** The configured text of key, localized ("" when absent). */
    protected String localized(String key) {
        String text = json.optString(key);
        return text.isEmpty() || context == null ? text : StringUtils.localize(context, text);
    }

    /** Tells the form that the value changed: validation, then the signal "s_&lt;name&gt;". */
    protected void changed(Object value) {
        if (form != null) {
            form.onUpdate();
            form.fireSignal("s_" + onFieldRequested(), value);
        }
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** The field's view, or null when it has none (hidden, or no layout for its template). */
    public View getView() {
        return view;
    }

    /** Applies the field's "rules" to its views. */
    public void styleView() {
        JSONObject rules = json.optJSONObject("rules");
        if (view == null || rules == null) return;
        Iterator<String> keys = rules.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            MIAStyler.bindStyle(context, key.equals("#") ? view : view.findViewWithTag(key), rules.optJSONObject(key));
        }
    }

    /** Whether the field has a valid value (what a required field needs). */
    public abstract boolean checkFieldValidity();

    /** Puts back the configured "value" (none when absent). */
    public void clearField() {
        onSetValueRequested(json.opt("value"));
    }

    /** The text input that takes the keyboard, or null. */
    public EditText getFocusableView() {
        return null;
    }

    @Override
    public String onFieldRequested() {
        return json.optString("name");
    }

    @Override
    public String onGroupRequested() {
        return json.optString("group_name");
    }
}
