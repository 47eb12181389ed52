package com.zentetix.testsupport;

import com.bumptech.glide.request.target.ViewTarget;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.MIAMoreActivity;
import com.zentetix.miacore.core.MIAUserSessionManager;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.services.MIAServiceLocator;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric creates the app for every test in one class loader, where a real device starts a
 * new process. Before each app start this clears the state the app sets once per process:
 * Glide's view tag id, which MIABundle.onCreate may set only once, and the singletons that keep
 * the context of the app that made them.
 */
public class FreshProcessPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            set(ViewTarget.class, "tagId", null);
            set(ViewTarget.class, "isTagUsedAtLeastOnce", false);
            set(AppPreference.class, "instance", null);
            set(MIAServiceLocator.class, "instance", null);
            set(UserData.class, "instance", null);
            set(MIAUserSessionManager.class, "instance", null);
            set(MIAMoreActivity.class, "instance", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
