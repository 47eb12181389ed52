/*
 * Checks that ApiUtils.squidResolve rewrites a JSON object against IPConstants.app_settings, which
 * the test fills and clearSettings empties afterwards.
 */
package com.zentetix.miacore.api.content;

import static org.junit.Assert.assertEquals;

import com.zentetix.miacore.core.IPConstants;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiUtilsTest {

    @After
    public void clearSettings() {
        IPConstants.app_settings = null;
    }

    @Test
    public void squidResolveFillsSettingsAndFlags() throws Exception {
        IPConstants.app_settings = new HashMap<>();
        IPConstants.app_settings.put("token", "abc");
        // Expected: "{{token}}" becomes abc at any depth, the unknown "{{missing}}" stays as
        // written, a bare word without braces is kept, and boolean true turns into the string "1".
        JSONObject source = new JSONObject().put("a", "{{token}}").put("b", "{{missing}}").put("c", "token")
                .put("d", true).put("e", new JSONObject().put("f", "{{token}}"));
        assertEquals("{\"a\":\"abc\",\"b\":\"{{missing}}\",\"c\":\"token\",\"d\":\"1\",\"e\":{\"f\":\"abc\"}}",
                ApiUtils.squidResolve(RuntimeEnvironment.getApplication(), source).toString());
    }
}
