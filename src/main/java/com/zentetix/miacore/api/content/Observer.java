package com.zentetix.miacore.api.content;

import com.zentetix.miacore.api.core.Response;

/**
 * A subscription to an endpoint: its response hears the result of every call to that endpoint.
 */
public class Observer {

    private Endpoint endpoint;
    private Response response;

    public Observer(Endpoint endpoint, Response response) {
        this.endpoint = endpoint;
        this.response = response;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public Response getResponse() {
        return response;
    }
}
