package com.zentetix.miacore.core;

/**
 * Builds the intents that open the app's controllers (screens). The app sets the instance at
 * start.
 */
public class NavigationFactory {

    private static NavigationFactory instance;

    public NavigationFactory() {
    }

    public static void setInstance(NavigationFactory factory) {
        instance = factory;
    }

    /**
     * Null until setInstance has run.
     */
    public static NavigationFactory getInstance() {
        return instance;
    }
}
