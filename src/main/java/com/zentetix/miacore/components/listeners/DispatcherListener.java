package com.zentetix.miacore.components.listeners;

import org.json.JSONObject;

/**
 * Sends messages to the components of a container.
 */
public interface DispatcherListener {

    /**
     * Sends the object to the component with the given uid and returns its reply.
     */
    Object dispatchMessage(String uid, Object object, String... options);

    /**
     * Sends the object to every component whose target uid is the given uid.
     */
    Object dispatchMessageToAllTargeting(String uid, Object object, String... options);

    /**
     * Sends the object to every child of the given component.
     */
    Object dispatchMessageToAllChilds(JSONObject recipient, Object object, String... options);
}
