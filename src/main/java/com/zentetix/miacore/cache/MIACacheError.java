package com.zentetix.miacore.cache;

/**
 * How a download for the cache ended: not yet (NULL), OK (HTTP 200), the server's error (HTTP,
 * with its status) or a failure on the device (INTERNAL_ERROR).
 */
public class MIACacheError {

    public enum Code {
        NULL,
        OK,
        HTTP,
        INTERNAL_ERROR
    }

    private final Code code;
    private final int httpStatusCode;

    public MIACacheError(Code code) {
        this.code = code;
        this.httpStatusCode = 0;
    }

    public MIACacheError(int httpStatusCode) {
        this.code = httpStatusCode == 200 ? Code.OK : Code.HTTP;
        this.httpStatusCode = httpStatusCode;
    }

    public Code getCodeValue() {
        return code;
    }

    @Override
    public String toString() {
        return httpStatusCode != 0 ? code + " (" + httpStatusCode + ")" : code.toString();
    }
}
