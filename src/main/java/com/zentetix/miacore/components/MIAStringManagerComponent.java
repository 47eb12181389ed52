/*
 * Holds one string, seeded from the "string" arg at creation, and serves it through four
 * receptors: reading emits the value or its length, setting replaces it, and appending
 * concatenates onto it. Each receptor name maps to a private handler, and results go out through
 * fireSignal under onValue or onLength. The component has no UI and keeps its instance across
 * configuration changes.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * StringValue: takes a String and emits it at demand
 */
@Receptors({
        @Receptor({"r_get_value", "onGetValue"}),
        @Receptor({"r_get_length", "onGetValueLength"}),
        @Receptor({"r_set_value", "onSetValue"}),
        @Receptor({"r_append_string", "onAppendString"}),
})
@Signals({
        @Signal({"s_value_string", "onValue"}),
        @Signal({"s_length", "onLength"})
})
public class MIAStringManagerComponent extends MIABaseComponent {

    // Null means no value: onGetValue then emits null and onGetValueLength emits 0.
    private String string = null;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        try {
            JSONObject args = getComponent().optJSONObject("args");
            // The null fallback leaves string null when the key is absent; a missing args object
            // throws and is caught below, which also leaves null.
            string = args.optString("string", null);
        } catch (Exception e) {
            string = null;
        }
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String targetComponentUid, String triggerEvent, Object message) {
        return null;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    /**
     * getValue: emits the current value
     */
    private void onGetValue(Object callSiteObjectValue) {
        fireSignal("onValue", string);
    }

    private void onGetValueLength(Object callSiteObjectValue) {
        // An unset value counts as length 0, so "abc" emits 3 and null emits 0.
        fireSignal("onLength", (string == null) ? 0 : string.length());
    }

    private void onSetValue(Object callSiteObjectValue) {
        // A null input clears the value, while a non-null input that is not a String is ignored
        // and the old value stays.
        if (callSiteObjectValue == null) {
            string = null;
        } else {
            if (callSiteObjectValue instanceof String) {
                string = callSiteObjectValue.toString();
            }
        }
    }

    private void onAppendString(Object callSiteObjectValue) {
        if (callSiteObjectValue != null && callSiteObjectValue instanceof String) {
            String toAppend = callSiteObjectValue.toString();
            // Empty input is skipped, so a null value stays null instead of becoming "".
            if (toAppend.length() != 0) {
                if (string == null) {
                    string = "";
                }
                // Appending "b" to null gives "b", and appending it to "a" gives "ab".
                string = string.concat(toAppend);
            }
        }
    }
}
