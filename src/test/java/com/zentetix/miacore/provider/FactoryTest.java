/*
 * Tests how the Factory maps names to classes. Factory.initialize() resets both factories to the
 * app's own providers. Providers added afterwards are searched with names compared without regard
 * to case, and the last provider added that has a name wins. The Controller and Component
 * factories keep separate providers.
 */
package com.zentetix.miacore.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zentetix.deascanner.providers.ControllerProvider;
import com.zentetix.miacore.core.LoginViewActivityNew;
import com.zentetix.miacore.provider.factories.Component;
import com.zentetix.miacore.provider.factories.Controller;

import java.util.HashMap;
import org.junit.Test;

public class FactoryTest {

    @Test
    public void appControllerWinsIgnoringCaseUntilInitialize() {
        // Runs before the first lookup, so providers added in earlier tests are dropped.
        Factory.initialize();
        assertEquals(LoginViewActivityNew.class, Factory.of(Controller.class).getControllerClass("LoginViewController"));

        // The added provider's class wins over the app's class for the same name, even when the
        // name is asked for in lower case.
        Factory.of(Controller.class).addCustomProvider(new ControllerProvider());
        assertEquals(com.zentetix.deascanner.controllers.LoginViewActivityNew.class,
                Factory.of(Controller.class).getControllerClass("loginviewcontroller"));
        // Null is expected when no provider has the name.
        assertNull(Factory.of(Controller.class).getControllerClass("newsdetailviewcontroller"));

        // A second initialize drops the custom provider, so the app's class comes back.
        Factory.initialize();
        assertEquals(LoginViewActivityNew.class, Factory.of(Controller.class).getControllerClass("LOGINVIEWCONTROLLER"));
    }

    @Test
    public void componentsComeFromTheLastProviderThatHasTheName() {
        Factory.initialize();
        Component components = Factory.of(Component.class);
        components.addCustomProvider(provider("dea.attendance_alert_message", Integer.class));
        // The same name in a different case. The test expects this later provider, String, to win
        // over Integer.
        components.addCustomProvider(provider("DEA.Attendance_Alert_Message", String.class));

        assertEquals(String.class, components.getComponentClass("dea.attendance_alert_message"));
        assertNull(components.getComponentClass("mia.split_view"));
        // The names added to the Component factory are not seen by the Controller factory.
        assertNull(Factory.of(Controller.class).getControllerClass("dea.attendance_alert_message"));
    }

    /**
     * Builds a provider that knows a single name.
     */
    private static Provider provider(String name, Class<?> type) {
        HashMap<String, Class<?>> values = new HashMap<String, Class<?>>();
        values.put(name, type);
        return new Provider(values);
    }
}
