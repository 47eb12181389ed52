package com.zentetix.miacore.components;

import com.zentetix.miacore.components.listeners.ComponentListener;

/**
 * What the dispatcher keeps of a registered component.
 */
public class MIAComponentInfo {

    private String uid;
    private String name;
    private String targetUid;
    private ComponentListener componentListener;

    /**
     * A null target uid is kept as "", so it can be compared.
     */
    public MIAComponentInfo(String uid, String name, String targetUid, ComponentListener componentListener) {
        this.uid = uid;
        this.name = name;
        this.targetUid = targetUid != null ? targetUid : "";
        this.componentListener = componentListener;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getTargetUid() {
        return targetUid;
    }

    public ComponentListener getComponentListener() {
        return componentListener;
    }
}
