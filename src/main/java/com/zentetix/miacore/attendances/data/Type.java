package com.zentetix.miacore.attendances.data;

/**
 * What an attendance request asks for: events or the tickets of an event.
 */
public enum Type {
    EVENTS,
    TICKETS
}
