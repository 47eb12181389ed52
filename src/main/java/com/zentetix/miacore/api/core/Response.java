package com.zentetix.miacore.api.core;

/**
 * The callback of an API request.
 */
public interface Response {

    /**
     * The reply, as a JSONObject {code, headers, body}.
     */
    void onSuccess(Object values);

    /**
     * The reply wrapped as on success, a NoConnectionError, or null.
     */
    void onError(Object error);
}
