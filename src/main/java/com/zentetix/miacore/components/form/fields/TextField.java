package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;

import org.json.JSONObject;

/**
 * A text field (control_type "text"): the EditText form_field_input of its layout. Also reads
 * "placeholder" (the hint, localized). Its value is the text; it is valid when the text is not
 * blank. Taking the focus is an interaction (the form's field_interaction).
 */
public class TextField extends FormField {

    private final EditText input;
    private String text = "";

    public TextField(MIAFormComponent form, Context context, LinearLayout parent, JSONObject json, boolean hidden) {
        super(form, context, parent, json, hidden);
        input = view != null ? (EditText) view.findViewById(R.id.form_field_input) : null;
        onSetValueRequested(this.json.opt("value"));
        if (input != null) {
            input.setHint(localized("placeholder"));
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    text = s.toString();
                    changed(text);
                }
            });
            input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && form != null) form.onFieldInteraction(TextField.this);
            });
        }
    }

    @Override
    public boolean checkFieldValidity() {
        return !text.trim().isEmpty();
    }

    @Override
    public EditText getFocusableView() {
        return input;
    }

    @Override
    public Object onGetValueRequested() {
        return text;
    }

    /** Shows the value's text; null clears. */
    @Override
    public void onSetValueRequested(Object value) {
        String next = value == null || value == JSONObject.NULL ? "" : value.toString();
        if (input != null && !next.equals(input.getText().toString())) {
            input.setText(next);
        }
        text = next;
    }
}
