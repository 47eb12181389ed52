package com.zentetix.miacore.components;

import com.zentetix.miacore.components.base.MIABaseComponent;

/**
 * A segue to a stored controller by its instance id, as MIAFavorites looks it up; the segue
 * itself is not rebuilt here.
 */
public class MIASegueToInstanceComponent extends MIABaseComponent {

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        return null;
    }
}
