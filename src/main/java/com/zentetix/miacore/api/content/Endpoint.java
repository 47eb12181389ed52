package com.zentetix.miacore.api.content;

/**
 * The server calls the app knows by name. Mapper gives each its route name in the configuration.
 */
public enum Endpoint {
    NONE,
    RATINGS_LIST,
    RATING,
    GEOCODER,
    REGISTER,
    LOGIN,
    MC_ADDRESS,
    CHECK_STATUS,
    BARCODE_SUCCESS,
    BARCODE_ERROR,
    BRINDO_REGIONS,
    BRINDO_SERVICES_LIST,
    BRINDO_SPECIALS_LIST,
    BRINDO_PROPERTY_TYPES,
    BRINDO_KITCHENS
}
