package com.zentetix.miacore.components.listeners;

/**
 * A component as seen by the dispatcher and by its container: its identity, its children and the
 * messages it receives.
 */
public interface ComponentListener {

    String onNameRequested();

    String onUidRequested();

    String onParentUidRequested();

    String onTargetUidRequested();

    /**
     * Tells the listed child components that this component is their parent.
     */
    void onFetchChildComponents();

    void onSetParentComponentUID(String parentComponentUID);

    /**
     * Handles a message dispatched to this component and returns its reply, or null.
     */
    Object onMessageReceived(String uid, String name, Object message);
}
