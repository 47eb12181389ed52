package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.core.ComponentContainerActivity;
import com.zentetix.miacore.core.LoginViewActivityNew;
import com.zentetix.miacore.core.TutorialActivity;
import com.zentetix.miacore.core.WebViewActivity;
import com.zentetix.miacore.mcommerce.controller.MIACartActivity;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Provider;

import java.util.HashMap;

/**
 * The factory of controllers: turns a controller name into the activity class that shows it.
 */
public class Controller extends Factory {

    public Controller() {
        super(new Provider(new HashMap<String, Class<?>>() {
            {
                put("LoginViewController", LoginViewActivityNew.class);
                put("TutorialViewController", TutorialActivity.class);
                put("ComponentContainerViewController", ComponentContainerActivity.class);
                put("CartViewController", MIACartActivity.class);
                put("makeitappwebviewactivity", WebViewActivity.class);
            }
        }));
    }

    /**
     * The activity class registered under name, ignoring case, or null when none is.
     */
    public Class<?> getControllerClass(String name) {
        return lookup(name);
    }
}
