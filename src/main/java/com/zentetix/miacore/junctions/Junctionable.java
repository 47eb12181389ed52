package com.zentetix.miacore.junctions;

/**
 * An object whose signals and receptors can be linked by junctions.
 * */
public interface Junctionable {

    /**
     * Builds the runtime signals and receptors from the annotations of the given instance.
     */
    void makeJunctionable(Object objectInstance);

    /**
     * Adds the signals and receptors known only at runtime.
     */
    void makeJunctionableAtRuntime(Object objectInstance);

    boolean shouldDisableJunctions();

    /**
     * Calls every receptor linked to the signal with the given name.
     */
    void fireSignal(String signalName, Object payload);

    Signal.Runtime getSignalExplById(String id);

    Signal.Runtime getSignalExplByName(String name);

    Receptor.Runtime getReceptorExplById(String id);

    Receptor.Runtime getReceptorExplByName(String name);
}
