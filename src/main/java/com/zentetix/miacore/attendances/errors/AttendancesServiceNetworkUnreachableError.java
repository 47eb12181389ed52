package com.zentetix.miacore.attendances.errors;

/**
 * An attendance request failed: the server cannot be reached, and the service's copy cannot
 * answer instead.
 */
public class AttendancesServiceNetworkUnreachableError extends Exception {

    public AttendancesServiceNetworkUnreachableError(String message) {
        super(message);
    }
}
