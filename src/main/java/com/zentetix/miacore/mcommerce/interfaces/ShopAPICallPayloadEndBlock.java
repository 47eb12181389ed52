package com.zentetix.miacore.mcommerce.interfaces;

import org.json.JSONObject;

/**
 * Receives a shop call's decoded arguments: the request parameters, the endpoint path and the
 * method (GET or POST).
 */
public interface ShopAPICallPayloadEndBlock {
    void onCallback(JSONObject payload, String endpoint, String method);
}
