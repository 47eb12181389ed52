package com.zentetix.miacore.api.providers;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.zentetix.miacore.api.content.Endpoint;
import com.zentetix.miacore.api.content.Mapper;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.api.core.Route;
import com.zentetix.miacore.core.IPConstants;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the API requests through a Volley queue, and gives the route of each endpoint from the
 * settings.
 */
public class ApiProvider {

    /**
     * The settings key of the routes: a JSON object giving each route under its Mapper name, as
     * {"encoding", "base", "path", "get": {"query_builder"}, "post": {"body_builder"}}.
     */
    private static final String ROUTES = "api_routes";

    private final RequestQueue queue;

    /**
     * Starts the queue, with its disk cache in the "volley" folder of the app's cache directory.
     */
    public ApiProvider(Context context) {
        queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
        queue.start();
    }

    public void enqueue(Request request) {
        queue.add(request);
    }

    /**
     * The route the settings give for the endpoint. An endpoint without one (no name, no route,
     * no settings) gets an empty route, with no encoding, base, path or rules: never null.
     */
    public Route getRoute(Endpoint endpoint) {
        JSONObject route = null;
        String name = Mapper.getValueOf(endpoint);
        if (name != null && IPConstants.hasKeySafely(ROUTES)) {
            try {
                route = new JSONObject(IPConstants.getKeySafely(ROUTES)).optJSONObject(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (route == null) {
            route = new JSONObject();
        }
        return new Route(route.optString("encoding", null), route.optString("base"), route.optString("path"), route.optJSONObject("get"), route.optJSONObject("post"));
    }
}
