/*
 * Checks that ApiProvider takes its routes from the "api_routes" setting in
 * IPConstants.app_settings, under the names the Endpoint values map to, and that Request builds
 * its url and content type from them; clearSettings resets the static settings afterwards.
 */
package com.zentetix.miacore.api.providers;

import static org.junit.Assert.assertEquals;

import com.zentetix.miacore.api.content.Endpoint;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.core.IPConstants;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiProviderTest {

    @After
    public void clearSettings() {
        IPConstants.app_settings = null;
    }

    @Test
    public void routesComeFromTheSettingsUnderTheMapperNames() throws Exception {
        IPConstants.app_settings = new HashMap<>();
        IPConstants.app_settings.put("api_routes",
                "{login: {encoding: 'utf-8', base: 'https://api.example', path: 'v1/login', post: {body_builder: 'mia.json'}}}");
        ApiProvider api = new ApiProvider(RuntimeEnvironment.getApplication());

        Request login = new Request(Method.POST.getValue(), api.getRoute(Endpoint.LOGIN), null, new JSONObject(), null, null);
        assertEquals("https://api.example/v1/login", login.getUrl());
        assertEquals("application/json; charset=utf-8", login.getBodyContentType());

        // An endpoint with no route, with no name, or without settings gets an empty route.
        assertEquals("/", new Request(Method.GET.getValue(), api.getRoute(Endpoint.RATING), null, null, null, null).getUrl());
        assertEquals("/", new Request(Method.GET.getValue(), api.getRoute(Endpoint.NONE), null, null, null, null).getUrl());
        // Clearing the settings after the provider was built still changes the result, so getRoute
        // reads the settings on each call.
        IPConstants.app_settings = null;
        assertEquals("/", new Request(Method.GET.getValue(), api.getRoute(Endpoint.LOGIN), null, null, null, null).getUrl());
    }
}
