package com.zentetix.miacore.components;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONObject;

/**
 * Implements a label with no style modifications and the ability to display content passed to it via a receptor.
 * <p>
 * <p>Args are specified as:</p>
 * <pre><code>
 * "args": {
 *     "text": "...",
 *     "format": "%@"
 * }
 * </code></pre>
 * <p>The text is localized; if the format contains %@, it is replaced by the text. The text can also be
 * pushed to the label via the set_text receptor. A label with empty text is hidden.</p>
 * <p>Receptors:</p>
 * <ul>
 *     <li>read_text: emits the text currently shown by the label</li>
 *     <li>set_text: writes the text into the text/format string</li>
 * </ul>
 * <p>Emissions</p>
 * <ul>
 *     <li>text: passes the formatted text string to downstream components</li>
 * </ul>
 */

@Receptors({
        @Receptor({"read_text", "getText"}),
        @Receptor({"set_text", "setText"}),
})
@Signals({
        @Signal({"text", "onText"}),
})
public class MIAUILabelComponent extends MIABaseComponent {

    private TextView textView;
    private String text;
    private String format;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The width is copied from the container's layout params, so the container and its params
        // must not be null here.
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                container.getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(0,0,0,0);
        textView.setIncludeFontPadding(false);

        // args
        try {
            // Missing args give empty text. A missing "text" key gives "" through optString before
            // localization.
            JSONObject args = getComponent().optJSONObject("args");
            text = args.optString("text");
            text = StringUtils.localizeRaw(getContext(), text);
        } catch (Exception e) {
            text = "";
        }

        // format
        try {
            // A missing "format" key gives "", which has no %@, so the text is shown as is.
            JSONObject args = getComponent().optJSONObject("args");
            format = args.optString("format");
        } catch (Exception e) {
            format = "";
        }

        setText(text);
        return textView != null ? textView : new View(getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Styling and the ready call wait until the view exists, unlike the non-UI components,
        // which report ready in onCreate.
        styleComponent(textView);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String targetComponentUid, String triggerEvent, Object message) {
        MessageModel request = new MessageModel();
        if (message instanceof MessageModel) {
            request = (MessageModel) message;
        }
        // Only a "setValue" message with a String payload changes the text. MIAValue sends this
        // trigger when its components are ready.
        if (request.getTrigger_event().equalsIgnoreCase("setValue")) {
            if (request.getMessage() != null && request.getMessage() instanceof String) {
                setText(request.getMessage().toString());
            }
        }
        return null;
    }

    @Override
    public void onComponentsReady() {
        MessageModel request = new MessageModel();
        // Asks the target component for the initial text. A non-String reply keeps the current
        // text.
        request.setTrigger_event("getValue");
        Object value = getDispatcher().dispatchMessage(onTargetUidRequested(), request);
        if (value != null && value instanceof String) {
            setText(value.toString());
        }
    }

    /**
     * Handle the text format. format could be:
     * - null
     * - any string with or without %@; %@ is replaced by the text, otherwise the text is used as is
     */
    private String formatString() {
        // Every %@ is replaced, so "Hi %@!" with text "Bob" gives "Hi Bob!". Without %@ the format
        // is ignored and the text is returned. If anything throws, null is returned.
        String ret = null;
        try {
            if (format != null) {
                if (format.contains("%@")) {
                    ret = format.replace("%@", (text.length() > 0) ? text : "");
                } else {
                    if (text.length() > 0) {
                        ret = text;
                    } else {
                        ret = "";
                    }
                }
            } else {
                if (text.length() > 0) {
                    ret = text;
                } else {
                    ret = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Signals for the text in the label.
     * @param callSiteObjectValue The input for the receptor.
     */
    private void getText(Object callSiteObjectValue) {
        // Emits the displayed, formatted text, not the raw text.
        fireSignal("onText", textView.getText().toString());
    }

    /**
     * Sets the text in the label.
     * @param callSiteObjectValue /string/: The new text. If the label has no text value, it is hidden.
     */
    private void setText(Object callSiteObjectValue) {
        // Null or non-string input clears and hides the label. An empty formatted result also
        // hides it: format "%@" with empty text hides the label, while "Name: %@" stays visible.
        if (callSiteObjectValue instanceof String && callSiteObjectValue != null) {
            text = callSiteObjectValue.toString();
            textView.setText(formatString());
            if (textView.getText().length() == 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            textView.setText("");
            textView.setVisibility(View.GONE);
        }
    }
}
