/*
 * Gives the factory a name-to-class map, so the controller name "LoginViewController" resolves to
 * LoginViewActivityNew.
 */
package com.zentetix.deascanner.providers;

import com.zentetix.deascanner.controllers.LoginViewActivityNew;
import com.zentetix.miacore.provider.Provider;

import java.util.HashMap;

/**
 * Maps controller names to controller classes.
 */

public class ControllerProvider extends Provider {
    /**
     * A single static map, filled when the class loads and handed to each new provider.
     */
    private static HashMap<String, Class<?>> values = new HashMap<String, Class<?>>() {
        {
            put("LoginViewController", LoginViewActivityNew.class);

        }
    };

    public ControllerProvider() {
        super(values);
    }
}
