package com.zentetix.miacore.attendances.errors;

/**
 * An attendance request failed: the server, or offline the service's copy, has no such event or
 * ticket (HTTP 404).
 */
public class AttendancesServiceNotFoundError extends Exception {

    public AttendancesServiceNotFoundError(String message) {
        super(message);
    }
}
