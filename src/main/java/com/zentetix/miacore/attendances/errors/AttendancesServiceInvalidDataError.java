package com.zentetix.miacore.attendances.errors;

/**
 * An attendance request failed: the server's reply cannot be read (its body is not a JSON object).
 */
public class AttendancesServiceInvalidDataError extends Exception {

    public AttendancesServiceInvalidDataError(String message) {
        super(message);
    }
}
