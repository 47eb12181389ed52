package com.zentetix.miacore.core;

import java.io.InputStream;

/**
 * The answer to an HTTP request made by {@link HttpBackgroundThread}: its body as a stream, null
 * when there is no body.
 */
public class ResponseObject {

    private final InputStream inputStream;

    public ResponseObject(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
