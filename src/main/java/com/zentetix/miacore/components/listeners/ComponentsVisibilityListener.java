package com.zentetix.miacore.components.listeners;

import com.zentetix.miacore.components.base.MIABaseComponent;

/**
 * Told when a component has shown or hidden its root view.
 */
public interface ComponentsVisibilityListener {

    void onComponentVisibilityChanged(MIABaseComponent component);
}
