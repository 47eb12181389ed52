/*
 * Application class for this app. It runs the shared startup first, then registers the app's own
 * controller and component name maps with the factories, so those names can be resolved later.
 */
package com.zentetix.deascanner;

import com.zentetix.deascanner.providers.ComponentProvider;
import com.zentetix.deascanner.providers.ControllerProvider;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Component;
import com.zentetix.miacore.provider.factories.Controller;

/**
 * Bundle customization.
 */

public class Bundle extends MIABundle {
    @Override
    public void onCreate() {
        super.onCreate();
        // This must come after super.onCreate(), because the base class calls Factory.initialize()
        // there.
        Factory.of(Controller.class).addCustomProvider(new ControllerProvider());
        Factory.of(Component.class).addCustomProvider(new ComponentProvider());
    }
}
