package com.zentetix.miacore.attendances.errors;

/**
 * An attendance request failed: the server refused the session token given (HTTP 403).
 */
public class AttendancesServiceBadCredentialsError extends Exception {

    public AttendancesServiceBadCredentialsError(String message) {
        super(message);
    }
}
