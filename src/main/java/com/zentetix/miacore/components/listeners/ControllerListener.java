package com.zentetix.miacore.components.listeners;

/**
 * Told by the dispatcher once every registered component is ready.
 */
public interface ControllerListener {

    void onComponentsReady();
}
