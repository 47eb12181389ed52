/*
 * Acts as the resume hook and data relay for its host container. onCreate registers it as the
 * container's resume component, which is how MIAContainerEvents delivers data to it. On resume it
 * reads a JSON string stored under "dismissSegueData" and, if that string is non-empty, fires it
 * as onResume. The canResume flag limits this to once per pause–resume cycle. The receptors pass
 * data to this container's own listeners and upward to the parent's MIAContainerEvents.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"container.send_data", "sendData"}),
        @Receptor({"output_data", "outputData"}),
        @Receptor({"container.result_send", "resultSend"}),
})
@Signals({
        @Signal({"container.on_resume", "onResume"}),
        @Signal({"container.received_data", "onDataReceived"}),
        @Signal({"container.result_send", "onResultSend"}),
})
public class MIAContainerResumeComponent extends MIABaseComponent {

    // True after creation and after each pause; cleared at the end of every onResume.
    boolean canResume = true;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Registration lets the parent's MIAContainerEvents.onSendData find this object through
        // getContainerResume.
        getMiaBaseContainer().setContainerResume(this);
        componentIsReady();//ready

        canResume = true;

    }


    @Override
    public void onResume() {
        super.onResume();
        if (canResume) {
            JSONObject jsonObject = new JSONObject();

            try {
                ObjectStore store = new ObjectStore(getContext());
                // A parse failure is only printed, and jsonObject stays empty.
                String dismissSegueData = store.get("dismissSegueData", String.class);
                Logger.onChannel(Channel.DEBUG, "# dismissSegueData : " + dismissSegueData);

                if (dismissSegueData != null && dismissSegueData.length() > 0) {
                    jsonObject = new JSONObject(dismissSegueData);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }

            // Missing, empty or "{}" data gives length 0, and no signal fires.
            if (jsonObject.length() > 0) {
                fireSignal("onResume", jsonObject);
            }


        }

        // Cleared even when nothing fired, so a second resume without a pause is silent.
        canResume = false;

    }

    @Override
    public void onPause() {
        super.onPause();

        // Allow the next onResume to emit the dismiss data again
        canResume = true;
    }


    @Override
    public Object onMessageReceived(String senderId, String senderName, Object message) {
        return null;
    }

    // Fires onDataReceived here first, then sends the same data to the parent's onData signal.
    private void sendData(Object data) {
        callOnReceiveData(data);

        if (getMiaBaseContainer().getParentContainerEvents() != null) {
            MIAContainerEvents events = getMiaBaseContainer().getParentContainerEvents();
            if (events != null) {
                events.callOnData(data);
            }
        }
    }


    private void outputData(Object data) {
        // We will provide data to parent container using the container_events
        if (getMiaBaseContainer().getParent() != null) {
            MIAContainerEvents events = getMiaBaseContainer().getParentContainerEvents();
            if (events != null) {
                events.callOnOutputData(data);
            }
        }
    }

    private void resultSend(Object data) {
        // The incoming data is ignored; the signal always carries null.
        fireSignal("onResultSend", null);
    }

    //CALLBACKS
    public void callOnReceiveData(Object data) {
        Logger.onChannel(Channel.DEBUG, "# container-resume : receive_data : " + (data != null ? data.toString() : "null"));
        fireSignal("onDataReceived", data);
    }
}
