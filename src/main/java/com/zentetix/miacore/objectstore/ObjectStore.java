package com.zentetix.miacore.objectstore;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentetix.miacore.core.JSONParser;

import java.util.HashMap;

/**
 * A persistent key/value store of objects, kept as JSON text in the app's private preferences,
 * so that a value stored now is read back with its type by a later instance or launch.
 */
public class ObjectStore {

    private static final String NAME = "objectstore";

    private final SharedPreferences preferences;

    public ObjectStore(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * The value stored under key, read back as type; null when there is none.
     */
    public <T> T get(String key, Class<T> type) {
        return JSONParser.getInstance().parse(preferences.getString(key, null), type);
    }

    public void store(String key, Object value) {
        preferences.edit().putString(key, JSONParser.getInstance().encode(value)).apply();
    }

    /**
     * Stores a map of values (for example an intent's extras), read back with get(key, HashMap.class).
     */
    public void storeMap(String key, HashMap<String, Object> map) {
        store(key, map);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
