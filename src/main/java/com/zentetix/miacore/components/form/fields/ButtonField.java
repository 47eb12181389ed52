package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;

import org.json.JSONObject;

/**
 * A button (control_type "button"): the Button form_field_button of its layout, labelled with the
 * field's "title". A click is an interaction (the form's field_interaction), fires "s_&lt;name&gt;"
 * with the field's name (a junction to the form's own "serialize" or "form.perform_data_send"
 * makes it a submit button), and opens the controller "instance_id" names, if any. It holds no
 * value, so it is never serialized, and it is always valid.
 */
public class ButtonField extends FormField {

    public ButtonField(MIAFormComponent form, Context context, LinearLayout parent, JSONObject json, boolean hidden) {
        super(form, context, parent, json, hidden);
        Button button = view != null ? (Button) view.findViewById(R.id.form_field_button) : null;
        if (button != null) {
            button.setText(localized("title"));
            button.setOnClickListener(v -> {
                if (form == null) return;
                form.onFieldInteraction(ButtonField.this);
                form.fireSignal("s_" + onFieldRequested(), onFieldRequested());
                String instanceId = json.optString("instance_id");
                if (!instanceId.isEmpty()) form.loadControllerByInstanceId(instanceId);
            });
        }
    }

    @Override
    public boolean checkFieldValidity() {
        return true;
    }

    @Override
    public void clearField() {
    }

    @Override
    public Object onGetValueRequested() {
        return null;
    }

    /** A button holds no value: ignored. */
    @Override
    public void onSetValueRequested(Object value) {
    }
}
