package com.zentetix.miacore.components.form.serialization;

import com.zentetix.miacore.components.form.fields.FormSerializationListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a form's fields into data, by rule:
 * <ul>
 * <li>null, or a rule not below: {group:{field:value}}, the shape the form's "deserialize"
 * receptor reads back;</li>
 * <li>"mia.json": {field:value}, the values as they are (text, Boolean), for a JSON body
 * (api.core.Request sends a JSONObject body as it is under this rule);</li>
 * <li>"mia.www_form": {field:"text"}, each value as its text, for a form-encoded body
 * (api.core.Request sends a JSONObject body's pairs form-encoded under this rule).</li>
 * </ul>
 * Fields without a value (buttons, empty hidden fields) are left out; in the flat shapes a later
 * field of the same name wins.
 */
public class FormSerializationFactory {

    public static final String WWW_FORM = "mia.www_form";
    public static final String JSON = "mia.json";

    public static Object serializeForm(String rule, ArrayList<FormSerializationListener> fields) {
        JSONObject result = new JSONObject();
        if (fields == null) return result;
        try {
            for (FormSerializationListener field : fields) {
                Object value = field != null ? field.onGetValueRequested() : null;
                if (value == null || field.onFieldRequested() == null) continue;
                if (WWW_FORM.equalsIgnoreCase(rule)) {
                    result.put(field.onFieldRequested(), value.toString());
                } else if (JSON.equalsIgnoreCase(rule)) {
                    result.put(field.onFieldRequested(), value);
                } else {
                    String group = field.onGroupRequested() != null ? field.onGroupRequested() : "";
                    JSONObject values = result.optJSONObject(group);
                    if (values == null) {
                        values = new JSONObject();
                        result.put(group, values);
                    }
                    values.put(field.onFieldRequested(), value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
