package com.zentetix.miacore.provider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A set of name to class entries that a factory looks names up in. Names match ignoring case.
 */
public class Provider {

    private final HashMap<String, Class<?>> values = new HashMap<String, Class<?>>();

    public Provider(HashMap<String, Class<?>> values) {
        for (Map.Entry<String, Class<?>> entry : values.entrySet()) {
            this.values.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
        }
    }

    /**
     * The class registered under name, ignoring case, or null when this provider has none (or
     * the name is null).
     */
    public Class<?> get(String name) {
        return name == null ? null : values.get(name.toLowerCase(Locale.ROOT));
    }
}
