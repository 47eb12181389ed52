package com.zentetix.miacore.attendances.errors;

/**
 * An attendance request failed: the server refused the request for want of a session token
 * (HTTP 401).
 */
public class AttendancesServiceUnauthorizedError extends Exception {

    public AttendancesServiceUnauthorizedError(String message) {
        super(message);
    }
}
