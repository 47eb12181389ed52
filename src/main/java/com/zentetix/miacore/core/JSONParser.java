package com.zentetix.miacore.core;

import com.google.gson.Gson;

/**
 * Reads and writes JSON text with Gson. Read into an untyped map, nested objects come back as
 * LinkedTreeMap, arrays as ArrayList and numbers as Double.
 */
public class JSONParser {

    private static JSONParser instance;

    private final Gson gson = new Gson();

    public static synchronized JSONParser getInstance() {
        if (instance == null) {
            instance = new JSONParser();
        }
        return instance;
    }

    /**
     * The value that json describes, as type; null for null or empty text.
     */
    public <T> T parse(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /**
     * The JSON text of value.
     */
    public String encode(Object value) {
        return gson.toJson(value);
    }
}
