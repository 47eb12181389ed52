/*
 * Maps each Endpoint to a fixed string name through a static table. The table is filled once, in
 * the instance initializer of an anonymous HashMap.
 */
package com.zentetix.miacore.api.content;

import java.util.HashMap;

public class Mapper {

    private static HashMap<Endpoint, String> values = new HashMap<Endpoint, String>() {
        {
            // NONE is stored with a null value, so it reads the same as an Endpoint that is absent
            // from the table.
            put(Endpoint.NONE, null);
            put(Endpoint.RATINGS_LIST, "ratings_list");
            put(Endpoint.RATING, "rating");

            put(Endpoint.GEOCODER, "geocoder");

            put(Endpoint.REGISTER, "register");
            put(Endpoint.LOGIN, "login");

            put(Endpoint.MC_ADDRESS, "mc_address");
            put(Endpoint.CHECK_STATUS, "check_status");

            put(Endpoint.BARCODE_SUCCESS, "barcode_success");
            put(Endpoint.BARCODE_ERROR, "barcode_error");

            put(Endpoint.BRINDO_REGIONS, "brindo_regions");

            put(Endpoint.BRINDO_SERVICES_LIST, "brindo_services_list");
            put(Endpoint.BRINDO_SPECIALS_LIST, "brindo_specials_list");

            put(Endpoint.BRINDO_PROPERTY_TYPES, "brindo_property_types");
            put(Endpoint.BRINDO_KITCHENS, "brindo_kitchens");
        }
    };

    /**
     * HashMap.get gives null both for NONE and for any unlisted endpoint, so callers must handle
     * null.
     */
    public static String getValueOf(Endpoint endpoint) {
        if(values == null) return null;
        return values.get(endpoint);
    }

}
