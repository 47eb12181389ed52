/*
 * Checks that ObjectStore values outlive the instance that wrote them: strings, integers and maps
 * stored through one instance are read back with their requested types through a new instance on
 * the same context, and a removed key reads as absent and null.
 */
package com.zentetix.miacore.objectstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectStoreTest {

    @Test
    public void valuesComeBackTypedInANewInstanceUntilRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, Object> bundle = new HashMap<String, Object>();
        bundle.put("isChild", true);
        bundle.put("instance_id", "42");
        ObjectStore store = new ObjectStore(context);
        store.store("cart_session_id", "s-1");
        store.store("i1_executed_on_startup_times", 3);
        store.storeMap("storedNavigationBundleForPostLogin", bundle);

        ObjectStore later = new ObjectStore(context);
        assertEquals("s-1", later.get("cart_session_id", String.class));
        // Reading into an int unboxes the returned Integer, so the stored value must come back as
        // an Integer and not null.
        int times = later.get("i1_executed_on_startup_times", Integer.class);
        assertEquals(3, times);
        // The map is compared by content, so each entry must keep both its key and its value type.
        assertEquals(bundle, later.get("storedNavigationBundleForPostLogin", HashMap.class));

        later.remove("cart_session_id");
        assertFalse(new ObjectStore(context).contains("cart_session_id"));
        assertNull(new ObjectStore(context).get("cart_session_id", String.class));
    }
}
