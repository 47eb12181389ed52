package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Provider;

import java.util.HashMap;

/**
 * The factory of components: turns the "name" of a component in a container's configuration
 * into the component class to build. The built-in components join its map as they come into
 * the build; apps add theirs with a custom provider.
 */
public class Component extends Factory {

    public Component() {
        super(new Provider(new HashMap<String, Class<?>>()));
    }

    /**
     * The component class registered under name, ignoring case, or null when none is.
     */
    public Class<?> getComponentClass(String name) {
        return lookup(name);
    }
}
