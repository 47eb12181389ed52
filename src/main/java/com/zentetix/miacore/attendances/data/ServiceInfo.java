package com.zentetix.miacore.attendances.data;

/**
 * The state of the attendance service's sync, which sends the queued registrations to the server.
 */
public class ServiceInfo {

    /**
     * IDLE: nothing to send; RUNNING: sending; PAUSED: the server cannot be reached, the queue
     * waits; STOPPED: the service was stopped; FATAL: the server refused the session token.
     * The names, lowercased, are the signals of MIAAttendanceTicketSync.
     */
    public enum State {
        IDLE,
        RUNNING,
        STOPPED,
        PAUSED,
        FATAL
    }
}
