/*
 * Hosts a presented container as a child fragment inside a full-size FrameLayout. It acts on
 * "present" messages whose payload is a container, such as those from MIAContainerLoader. A repeat
 * from the same sender re-enables and resumes the current container, while a new sender replaces
 * it. Activity results go to the presented container first. Receptors present a container
 * directly, replace its context, or pass data to this component's own host container.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors({
        @Receptor({"controller_host.present", "hostPresent"}),
        @Receptor({"controller_host.set_context", "hostSetContext"}),
        @Receptor({"controller_host.send_data", "hostSendData"}),
})
@Signals({
        @Signal({"controller_host.did_present", "onDidPresent"}),
        @Signal({"controller_host.did_dismiss", "onDidDismiss"})
})
public class MIAControllerHost extends MIABaseComponent {

    // Sender id of the last accepted present message; decides between re-showing and replacing.
    private String lastIdReceived = null;
    private FrameLayout frameLayout;
    private MIABaseContainer presentedContainer = null;


    @Override
    public boolean hasUI() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        frameLayout = new FrameLayout(getContext());
        // The fixed id is the target of the fragment replace in presentNewController.
        frameLayout.setId(R.id.controller_host);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // frameLayout was just created, so it is always the view returned.
        return frameLayout != null ? frameLayout : new View(getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Readiness is reported only once the view exists, because presenting needs frameLayout.
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String senderId, String senderName, Object msgReceived) {
        MessageModel msgModel = new MessageModel();
        if (msgReceived instanceof MessageModel) {
            msgModel = (MessageModel) msgReceived;
        }

        // Only a "present" message with a container payload is handled; anything else returns
        // null.
        if (msgModel.getTrigger_event().equalsIgnoreCase("present") && msgModel.getMessage() != null &&
                msgModel.getMessage() instanceof MIABaseContainer) {

            // Example: two messages from "loader1" only re-show the current container, though the
            // second payload is ignored; a message from "loader2" replaces it.
            if (lastIdReceived != null && lastIdReceived.equalsIgnoreCase(msgModel.getSender_component_id())) {
                //Es el mismo, no quitamos la vista solo la mostramos otra vez
                if (presentedContainer != null) {
                    presentedContainer.setEnabled(true);
                    presentedContainer.onResume();
                }
            } else {
                //es diferente, quitamos todo y creamos nuevo
                lastIdReceived = msgModel.getSender_component_id();
                presentNewController(msgModel.getMessage());
            }

        }

        return null;
    }

    @Override
    public void onComponentsReady() {

    }


    private void presentNewController(Object controller) {

        if (controller != null && controller instanceof MIABaseContainer) {
            presentedContainer = (MIABaseContainer) controller;
            // The container is tagged with its instance id; commitAllowingStateLoss permits a
            // commit after the state has been saved.
            getChildFragmentManager().beginTransaction()
                    .replace(frameLayout.getId(), presentedContainer, presentedContainer.getInstanceId())
                    .commitAllowingStateLoss();
            // Runs the replace now, so the container is attached before setEnabled and onResume
            // are called.
            getChildFragmentManager().executePendingTransactions();
            presentedContainer.setEnabled(true);
            presentedContainer.onResume();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to the presented container before the fragment's own handling.
        if (presentedContainer != null) {
            presentedContainer.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //RECEPTORS

    private void hostPresent(Object params) {
        // lastIdReceived is untouched, so the next present message is still compared with the
        // previous sender.
        presentNewController(params);
    }


    private void hostSetContext(Object params) {
        // Replaces the presented container's context outright, unlike MIAContainerLoader, which
        // merges; non-JSON data or no presented container is ignored.
        if (params != null && params instanceof JSONObject) {
            if (presentedContainer != null) {
                JSONObject json = (JSONObject) params;
                presentedContainer.setContextManager(new ContextManager(json));
            }
        }
    }


    private void hostSendData(Object params) {
        // Goes to this component's own host container, not to the presented one.
        getMiaBaseContainer().callOnReceiveData(params);
    }


}
