package com.zentetix.miacore.components.listeners;

/**
 * The view events of a component.
 */
public interface UIListener {

    /**
     * Whether the component shows a view; components with one get the UI runtime receptors.
     */
    boolean hasUI();

    void onFirstTimeVisible();

    void onFirstTimeGone();
}
