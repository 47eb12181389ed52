package com.zentetix.miacore.components;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * TextButton: UI Component made of an editable text field and a button
 * Args:
 * placeholder: placeholder for the text field
 * button_title: the button's title (the app's "OK" when there is none)
 * Dynamic properties:
 * The text field's dynamic properties may include a "textfield" CAS with a border_style ("none" removes the background)
 * Receptors:
 * emitText: emits the value of the text field
 * setText: changes the value of the text field
 * Emissions:
 * onButtonPressed: signal emitted when the button is pressed
 * didEndEditing: signal emitted on the editor action of the text field
 * onValue: sends the value of the text field upon reception of emitText
 */


@Receptors({
        @Receptor({"textfield_emitText", "emitText"}),
        @Receptor({"textfield_setText", "setText"})
})
@Signals({
        @Signal({"button_press", "onButtonPressed"}),
        @Signal({"textfield_didEndEditing", "didEndEditing"}),
        @Signal({"textfield_value", "onValue"})
})
public class MIATextButtonComponent extends MIABaseComponent implements TextView.OnClickListener {

    private EditText text;
    private LinearLayout horizontal;
    private TextView button;
    private String placeholder;
    private String button_title;
    private String border_style;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try {
            JSONObject args = getComponent().optJSONObject("args");
            placeholder = args.optString("placeholder");
            button_title = args.optString("button_title");
        } catch (Exception e) {
            placeholder = null;
        }

        // If args, dyn_style or textfield is absent, border_style falls back to "none" and the
        // field's background is removed below. A textfield entry with no border_style gives "" and
        // keeps the background.
        try {
            JSONObject args = getComponent().optJSONObject("args");
            JSONObject styles = args.optJSONObject("dyn_style");
            JSONObject textField_styles = styles.optJSONObject("textfield");
            border_style = textField_styles.optString("border_style");
        } catch (Exception e) {
            border_style = "none";
        }
        // text container
        horizontal = new LinearLayout(getContext());
        horizontal.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        horizontal.setLayoutParams(params);
        // text
        text = new EditText(getContext());
        // The tags name the two child views. "textfield" is the same key that is read from
        // dyn_style above.
        text.setTag("textfield");
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setTextColor(Color.BLACK);
        text.setHintTextColor(0xffaaaaaa);
        text.setHint(placeholder);
        Typeface tf = FontManager.getInstance(getContext()).getFont("helveticaneue");
        text.setTypeface(tf);
        text.setSingleLine(true);
        // A width of 0 with weight 1 lets the text field take all the width the button leaves.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.weight = 1;
        text.setLayoutParams(params2);
        text.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        text.setInputType(InputType.TYPE_CLASS_TEXT);
        // Any editor action, not only search, fires didEndEditing with no payload. Returning true
        // consumes the action, so the default keyboard handling does not run.
        text.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                fireSignal("didEndEditing", null);
                return true;
            }
        });
        horizontal.addView(text);
        // button
        button = new TextView(getContext());
        button.setTag("button");
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTextColor(Color.BLACK);
        Typeface tf2 = FontManager.getInstance(getContext()).getFont("helveticaneue");
        button.setTypeface(tf2);
        button.setSingleLine(true);
        button.setText(button_title != null && button_title.length() > 0 ? button_title : getString(R.string.ok));
        button.setBackgroundResource(R.drawable.text_button_face);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(params3);
        button.setOnClickListener(this);
        // if no border_style
        if (border_style != null && border_style.equalsIgnoreCase("none"))
            text.setBackgroundDrawable(null);
        horizontal.addView(button);
        // Styling is applied to the container only after both children are added.
        styleComponent(horizontal);
        return horizontal;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String targetComponentUid, String triggerEvent, Object message) {
        return null;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        // Relies on onCreateView having built the text field before the components report ready.
        text.requestFocus();
    }

    /**
     * Emits the text in the text field.
     * @param callSiteObjectValue The input for the receptor.
     */
    private void emitText(Object callSiteObjectValue) {
        // The receptor input is not used. An empty field emits "".
        String textString = text.getEditableText().toString();
        fireSignal("onValue", textString);
    }

    /**
     * Sets the value in the text field.
     * @param callSiteObjectValue /string/: The new text.
     */
    private void setText(Object callSiteObjectValue) {
        // Null clears the field. Other non-strings are shown in their String.valueOf form, so 42
        // shows "42".
        String value = null;
        if (callSiteObjectValue instanceof String) {
            value = (String) callSiteObjectValue;
        } else if (callSiteObjectValue != null) {
            value = String.valueOf(callSiteObjectValue);
        }
        text.setText(value);
    }

    /**
     * Implement button click listener
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        // Only the button has this listener, so other views never fire this signal.
        if (v == button) {
            fireSignal("onButtonPressed", null);
        }
    }
}
