/*
 * Gives the factory a name-to-class map, so the component name "dea.attendance_alert_message"
 * resolves to the attendance alert component.
 */
package com.zentetix.deascanner.providers;

import com.zentetix.deascanner.components.DEAAttendanceAlertMessage;
import com.zentetix.miacore.provider.Provider;

import java.util.HashMap;

/**
 * Maps component names to component classes.
 */

public class ComponentProvider extends Provider {
    /**
     * Filled once by a static initializer block and shared by every provider instance.
     */
    private static HashMap<String, Class<?>> values = new HashMap<String, Class<?>>() {
        {
            put("dea.attendance_alert_message", DEAAttendanceAlertMessage.class);

        }
    };

    public ComponentProvider() {
        super(values);
    }
}
