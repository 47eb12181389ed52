package com.zentetix.miacore.api.content;

/**
 * The HTTP verbs of a request. Each value is Volley's number for the verb (Request.Method).
 */
public enum Method {
    GET(0),
    POST(1),
    PUT(2),
    DELETE(3),
    HEAD(4),
    OPTIONS(5),
    TRACE(6),
    PATCH(7);

    private final int value;

    Method(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
