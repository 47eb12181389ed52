package com.zentetix.miacore.junctions;

/**
 * Thrown by a receptor method that a component declares but does not implement.
 * */
public class ReceptorNotImplementedException extends RuntimeException {

    public ReceptorNotImplementedException(String className, String methodName) {
        super("Receptor " + methodName + " is not implemented in " + className);
    }
}
