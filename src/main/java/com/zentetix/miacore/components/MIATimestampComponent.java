/*
 * On each r_emit input, emits the current wall-clock time in milliseconds since the Unix epoch as
 * a decimal string through s_timestamp, ignoring the input. It holds no state, has no UI and is
 * ready as soon as it is created.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

/**
 * Generates a Timestamp
 * Receptor: r_emit
 * Emission: s_timestamp
 */
@Receptors({
        @Receptor({"r_emit", "onEmit"})
})
@Signals({
        @Signal({"s_timestamp", "onTimestamp"})
})
public class MIATimestampComponent extends MIABaseComponent {

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {

    }

    /**
     * onEmit: emit a timestamp in millis
     */
    private void onEmit(Object input) {
        final long timestamp = System.currentTimeMillis();
        // Concatenating with "" sends the number as a String rather than a Long, so 12345 is
        // emitted as "12345".
        fireSignal("onTimestamp", "" + timestamp);
    }

    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {
        return null;
    }
}
