package com.zentetix.miacore.provider;

import com.zentetix.miacore.provider.factories.Component;
import com.zentetix.miacore.provider.factories.Controller;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The registry of factories, one for each kind (controllers, components), that turn a name into
 * a class. Each factory asks its custom providers first, the one added last first, then its
 * built-in provider.
 */
public abstract class Factory {

    private static HashMap<Class<? extends Factory>, Factory> factories;

    static {
        initialize();
    }

    private final Provider builtInProvider;

    private final ArrayList<Provider> customProviders = new ArrayList<Provider>();

    protected Factory(Provider builtInProvider) {
        this.builtInProvider = builtInProvider;
    }

    /**
     * (Re)creates the factories with their built-in providers only: custom providers added
     * before are dropped.
     */
    public static void initialize() {
        HashMap<Class<? extends Factory>, Factory> created = new HashMap<Class<? extends Factory>, Factory>();
        created.put(Controller.class, new Controller());
        created.put(Component.class, new Component());
        factories = created;
    }

    /**
     * The factory of the given kind.
     */
    public static <T extends Factory> T of(Class<T> kind) {
        return kind.cast(factories.get(kind));
    }

    /**
     * Adds a provider whose entries win over the built-in ones and over those of providers
     * added before it.
     */
    public void addCustomProvider(Provider provider) {
        customProviders.add(0, provider);
    }

    /**
     * The class registered under name, ignoring case, or null when no provider has it.
     */
    protected Class<?> lookup(String name) {
        for (Provider provider : customProviders) {
            Class<?> found = provider.get(name);
            if (found != null) {
                return found;
            }
        }
        return builtInProvider.get(name);
    }
}
