/*
 * Builds a child MIABaseContainer from its configuration and hands it to its target component.
 * onCreate reads controller_class, instance_id, build_args and context from "args". loadContainer
 * then creates the child either as a generic container configured from build_args or from the
 * navigation intent registered for the instance id, and adds it to the host container.
 * onComponentsReady and the "emit" message both dispatch a "present" message carrying the
 * controller to the target uid. Receptors can change the instance id or context, reload, or emit
 * the controller as a signal with the context merged in.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.ConfigurationUtils;

import org.json.JSONObject;

@Receptors({
        @Receptor({"container_loader.instance", "loaderInstance"}),
        @Receptor({"container_loader.context", "loaderContext"}),
        @Receptor({"container_loader.load", "loaderLoad"}),
        @Receptor({"container_loader.emit", "loaderEmit"})
})
@Signals({
        @Signal({"container_loader.did_load", "onDidLoad"}),
        @Signal({"container_loader.container", "onContainer"})
})
public class MIAContainerLoader extends MIABaseComponent {

    // Decides which branch of loadContainer runs; compared case-insensitively.
    private String controllerClass;
    private String instanceId;
    private JSONObject buildArgs;
    // The most recently built child; null until a load succeeds.
    private MIABaseContainer controller;
    // Merged into the controller's ContextManager by loaderEmit.
    private JSONObject context;


    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "args" object makes the chained call throw, and the catch supplies the
        // default. An "args" object without the key yields "" for strings and null for objects,
        // because the opt methods do not throw.
        try {
            controllerClass = getComponent().optJSONObject("args").optString("controller_class");
        } catch (Exception ignored) {
            controllerClass = "";
        }

        try {
            instanceId = getComponent().optJSONObject("args").optString("instance_id");
        } catch (Exception ignored) {
            instanceId = "";
        }

        try {
            buildArgs = getComponent().optJSONObject("args").optJSONObject("build_args");
        } catch (Exception ignored) {
            buildArgs = new JSONObject();
        }

        try {
            context = getComponent().optJSONObject("args").optJSONObject("context");
        } catch (Exception ignored) {
            context = new JSONObject();
        }

        // Loading happens before readiness is announced, so the controller already exists when
        // onComponentsReady dispatches it.
        loadContainer();
        componentIsReady();
    }


    @Override
    public Object onMessageReceived(String senderId, String senderName, Object msgReceived) {
        MessageModel msgModel = new MessageModel();
        if (msgReceived instanceof MessageModel) {
            msgModel = (MessageModel) msgReceived;
        }

        // "emit" re-sends the same present message that onComponentsReady sends.
        if (msgModel.getTrigger_event().equalsIgnoreCase("emit")) {
            MessageModel outputMsgModel = new MessageModel();
            outputMsgModel.setTrigger_event("present");
            outputMsgModel.setMessage(this.controller);
            // The receiving host compares this sender id with the previous one to decide whether
            // to re-show or to replace its view.
            outputMsgModel.setSender_component_id(getComponent().optString("uid"));
            getDispatcher().dispatchMessage(onTargetUidRequested(), outputMsgModel);
        }
        return null;
    }

    @Override
    public void onComponentsReady() {
        //Contenedor listo
        MessageModel msgModel = new MessageModel();
        msgModel.setTrigger_event("present");
        msgModel.setMessage(this.controller);
        msgModel.setSender_component_id(getComponent().optString("uid"));

        // The controller may be null if no branch of loadContainer matched; the host only acts on
        // a payload that is a container.
        getDispatcher().dispatchMessage(onTargetUidRequested(), msgModel);
    }


    private void loadContainer() {


        // "MIAComponentContainer" or "ComponentContainer" selects a generic container. Failing
        // that, a non-empty instanceId selects a navigation intent. Otherwise the controller is
        // left as it was. Each successful call builds a new container and adds it as another child
        // of the host.
        if (controllerClass.equalsIgnoreCase("MIAComponentContainer") || controllerClass.equalsIgnoreCase("ComponentContainer")) {

            controller = MIABaseContainer.newInstance();
            controller.setParent(getMiaBaseContainer());
            controller.setConfiguration(buildArgs);
            // Example: host instance "main" and uid "loader1" give "main_childof_loader1".
            controller.setInstanceId(getMiaBaseContainer().getInstanceId() + "_childof_" + getComponent().optString("uid"));


            getMiaBaseContainer().addChild(controller);

        } else if (!instanceId.equalsIgnoreCase("")) {

            // A null intent means the id is unknown, and the previous controller is kept.
            Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), this.instanceId);

            if (intent != null) {
                controller = MIABaseContainer.newInstance();
                controller.setParent(getMiaBaseContainer());
                controller.setConfiguration(ConfigurationUtils.getConfiguration(intent, getContext()));
                controller.setInstanceId(this.instanceId);


                getMiaBaseContainer().addChild(controller);
            }
        }

    }


    private void loaderInstance(Object params) {
        if (params != null) {
            // String concatenation turns any value into an id; null keeps the old id.
            instanceId = "" + params;
        }
    }

    // Any value that is not a JSONObject resets the context to empty.
    private void loaderContext(Object params) {
        if (params != null && params instanceof JSONObject) {
            context = (JSONObject) params;
        } else {
            context = new JSONObject();
        }
    }

    private void loaderLoad(Object params) {
        loadContainer();
        // Fires even when nothing was built, carrying the previous controller or null.
        fireSignal("onDidLoad", controller);
    }

    private void loaderEmit(Object params) {

        // A controller that is visible is reused; otherwise a fresh one is built.
        if (controller == null || !controller.isVisible()) {
            loadContainer();
        }
        // The signal's argument becomes the new context; a non-JSON argument empties it.
        loaderContext(params);

        // With nothing loaded, the signal carries null.
        if (controller != null) {
            ContextManager contextManager = controller.getContextManager();
            if (contextManager == null) {
                contextManager = new ContextManager();
            }

            // Merges into the controller's existing manager, creating one if it has none.
            contextManager.addAll(this.context);

            controller.setContextManager(contextManager);
        }


        //Dispatch present container
        fireSignal("onContainer", controller);
    }
}
