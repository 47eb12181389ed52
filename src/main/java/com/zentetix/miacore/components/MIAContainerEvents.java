/*
 * Links a parent container to one child container so that data can pass in both directions. The
 * "container" receptor stores the child and registers this object as the child's parent events.
 * The child's resume component then calls callOnData and callOnOutputData, which fire this
 * component's signals. "send_data" passes data the other way, into the child's resume component.
 * Once onComponentsReady has run, each resume asks the components that target this one for fresh
 * data.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.ReceptorNotImplementedException;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

/**
 * Each pair maps an event name to the private method of the same name below; "on_will_appear" and
 * "unwind" are declared but their handlers throw.
 */
@Receptors({
        @Receptor({"send_data", "onSendData"}),
        @Receptor({"container", "onContainer"}),
        @Receptor({"on_will_appear", "onWillAppear"}),
        @Receptor({"unwind", "onUnwind"}),
})
@Signals({
        @Signal({"on_ending", "onEnding"}),
        @Signal({"data", "onData"}),
        @Signal({"on_will_appear", "onWillAppear"}),
        @Signal({"output_data", "onOutputData"}),

})
public class MIAContainerEvents extends MIABaseComponent {

    // Set only by onComponentsReady; it gates the dataRequested dispatch in onResume.
    private boolean componentsReady = false;

    // The linked child; while set, it holds this object as its parent container events.
    private MIABaseContainer childContainer = null;


    @Override
    public boolean hasUI() {
        return false;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared before readiness is announced so that no resume dispatches until
        // onComponentsReady sets it again.
        componentsReady = false;
        componentIsReady();
        //ready
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume that comes before every component is ready sends no dataRequested message. The
        // components that target this one are asked to refresh.
        if (componentsReady) {
            MessageModel msgModel = new MessageModel();
            msgModel.setTrigger_event("dataRequested");
            getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), msgModel);
        }
    }

    @Override
    public Object onMessageReceived(String senderId, String senderName, Object msgReceived) {

        // Direct messages are ignored; data arrives through receptors and callbacks.
        return null;
    }

    @Override
    public void onComponentsReady() {
        componentsReady = true;
    }

    //CALLBACKS

    public void callOnData(Object data) {
        // A null value is logged as "null" so that logging cannot throw before the signal fires.
        Logger.onChannel(Channel.DEBUG, "# container-events : data : " + (data != null ? data.toString() : "null"));
        fireSignal("onData", data);
    }

    public void callOnOutputData(Object data) {
        Logger.onChannel(Channel.DEBUG, "# container-events : output_data : " + (data != null ? data.toString() : "null"));
        fireSignal("onOutputData", data);
    }


    public void callOnWillAppear(Object data) {
        fireSignal("onWillAppear", data);
    }


    //RECEPTORS


    private void onSendData(Object params) {
        // With no linked child, the data is dropped.
        if (childContainer == null) {
            return;
        }
        // The child registers its resume component in that component's onCreate; until then this
        // lookup yields null and nothing is delivered.
        MIAContainerResumeComponent miaContainerResumeComponent = childContainer.getContainerResume();
        if (miaContainerResumeComponent != null) {
            miaContainerResumeComponent.callOnReceiveData(params);
        }
    }


    private void onContainer(Object object) {

        // Unlinks the previous child so it no longer reports its data here.
        if (childContainer != null) {
            //Se inetenta desulcar el MIAContainerEvents del Container Padre.
            childContainer.setParentContainerEvents(null);
        }

        // Anything that is not a container, null included, just clears the link.
        if (object != null && object instanceof MIABaseContainer) {
            //Se define el nuevo
            childContainer = (MIABaseContainer) object;
            //Y se realiza la vinculación inversa
            childContainer.setParentContainerEvents(this);
        } else {
            childContainer = null;
        }

    }


    private void onWillAppear(Object params) {
        // Fails loudly if this receptor is wired, since it has no handler.
        throw new ReceptorNotImplementedException(this.getClass().getSimpleName(), "onWillAppear");
    }


    private void onUnwind(Object params) {
        throw new ReceptorNotImplementedException(this.getClass().getSimpleName(), "onUnwind");
    }


}
