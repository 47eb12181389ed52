package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * This MIA can store a value and then re-emit it later.
 * Args:
 *<ul>
 *<li>value (object): The value to store.</li>
 *</ul>
 *Receptors:
 *<ul>
 *<li>value.set (object): Sets a new value.</li>
 *<li>value.emit: Emits the current value.</li>
 *<li>value.clear: Clears the current value.</li>
 *</ul>
 *Emissions:
 *<ul>
 *<li>value.value (object): The currently stored value.</li>
 *</ul>
 */
@Receptors({
        @Receptor({"value.set", "valueSet"}),
        @Receptor({"value.emit", "valueEmit"}),
        @Receptor({"value.clear", "valueClear"})
})
@Signals({
        @Signal({"value.value", "onValue"}),
})
public class MIAValue extends MIABaseComponent {

    // Can be any type, including null. It comes from args "value" and is replaced by value.set or
    // by an onResumed message.
    private Object value;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        try {
            JSONObject args = getComponent().optJSONObject("args");
            // opt returns null for a missing key. Missing args also give null.
            value = args.opt("value");
        } catch (Exception e) {
            value = null;
        }

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        // Pushes the stored value to the target component as a "setValue" message.
        // MIAUILabelComponent shows it as text when it is a String.
        MessageModel request = new MessageModel(null, null, "setValue");
        request.setMessage(value);
        getDispatcher().dispatchMessage(onTargetUidRequested(), request);
    }

    @Override
    public Object onMessageReceived(String targetComponentUid, String triggerEvent, Object message) {
        MessageModel request = new MessageModel();
        if (message instanceof MessageModel) {
            request = (MessageModel) message;
        }

        String trigger = request.getTrigger_event();
        // dispatch_segue replies by sending the current value back to the target under the same
        // trigger name.
        if (trigger.equalsIgnoreCase("dispatch_segue")) {
            MessageModel response = new MessageModel(null, null, "dispatch_segue");
            response.setMessage(value);
            getDispatcher().dispatchMessage(onTargetUidRequested(), response);
        } else if (trigger.equalsIgnoreCase("onResumed")) {
            // onResumed replaces the value with the payload, even when it is null, and pushes it
            // again through onComponentsReady.
            value = request.getMessage();
            onComponentsReady();
        }
        return null;
    }

    /**
     * Sets the value.
     * @param callSiteObjectValue the new value
     */
    private void valueSet(Object callSiteObjectValue) {
        // There is no type check, and null is stored like any other value.
        value = callSiteObjectValue;
    }

    /**
     * Emits the value.
     * @param callSiteObjectValue the input for the receptor
     */
    private void valueEmit(Object callSiteObjectValue) {
        fireSignal("onValue", value);
    }

    /**
     * Clears the value.
     * @param callSiteObjectValue the input for the receptor
     */
    private void valueClear(Object callSiteObjectValue) {
        // No signal is fired here. A later value.emit emits null.
        value = null;
    }

}
