/*
 * Checks how Request builds its url, headers and body from a rule string, and how it turns network
 * replies and errors into results. The helper request builds a POST with UTF-8 encoding; reply
 * builds a Volley NetworkResponse carrying a JSON content type. Route-based constructors are
 * checked alongside and take the base, path and rules from a Route.
 */
package com.zentetix.miacore.api.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.zentetix.miacore.api.content.Method;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private static final String URL = "https://api.example/items";

    /**
     * The rule argument picks how the query, headers and body are built, as the tests show, and
     * null means no rule.
     */
    private static Request request(String url, String rule, Object headers, Object body, Object query, Response response) {
        return new Request(Method.POST.getValue(), "UTF-8", url, rule, headers, body, query, response);
    }

    private static NetworkResponse reply(int code, String body) throws Exception {
        // The final false is Volley's not-modified flag; the Content-Type header is what the
        // success test finds copied into the wrapper.
        return new NetworkResponse(code, body.getBytes("UTF-8"), Collections.singletonMap("Content-Type", "application/json"), false);
    }

    @Test
    public void urlJoinsBaseAndPathThenAddsTheQuery() throws Exception {
        // The fourth argument holds the rules a GET uses, here a query builder, and the base and
        // path join with one slash.
        Route route = new Route(null, "https://api.example", "v3/events", new JSONObject().put("query_builder", "qmark_implicit_query"), null);
        assertEquals("https://api.example/v3/events?a=1", new Request(Method.GET.getValue(), route, null, null, new JSONObject().put("a", 1), null).getUrl());
        // Pairs already in the url are merged, new values winning.
        assertEquals(URL + "?a=2&b=3", request(URL + "?a=1", "path_query", null, null, new JSONObject().put("a", 2).put("b", 3), null).getUrl());
        // An array fills the "{p}" placeholder.
        assertEquals(URL + "/5", request(URL + "/{p}?x=1", null, null, null, new JSONArray().put("5"), null).getUrl());
    }

    @Test
    public void queryValuesAreUrlEncoded() throws Exception {
        JSONObject query = new JSONObject().put("q", "a b&c=d");
        // Form-style encoding turns the space into + and percent-encodes & and =, so the value
        // cannot split into extra pairs.
        assertEquals(URL + "?q=a+b%26c%3Dd", request(URL, "qmark_implicit_query", null, null, query, null).getUrl());
        // é is encoded as its two UTF-8 bytes.
        assertEquals(URL + "?q=%C3%A9", request(URL, null, null, null, new JSONObject().put("q", "\u00e9"), null).getUrl());
    }

    @Test
    public void headersFollowTheRule() throws Exception {
        JSONObject headers = new JSONObject().put("Authorization", "t");
        Route route = new Route(null, "https://api.example", "login", null, new JSONObject().put("body_builder", "mia.www_form"));
        // The fifth argument holds the POST rules; with mia.www_form the caller's Authorization
        // header gives way to the form content type alone.
        assertEquals(Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"), new Request(Method.POST.getValue(), route, headers, null, null, null).getHeaders());
        // mia.json leaves the content type to getBodyContentType.
        assertEquals(Collections.singletonMap("Accept-Language", "it-IT, en-US"), request(URL, "mia.json", headers, null, null, null).getHeaders());
        assertEquals(Collections.singletonMap("Authorization", "t"), request(URL, null, headers, null, null, null).getHeaders());
        // Under qmark_implicit_query no headers are sent.
        assertTrue(request(URL, "qmark_implicit_query", headers, null, null, null).getHeaders().isEmpty());
    }

    @Test
    public void bodyIsJsonFormOrText() throws Exception {
        JSONObject body = new JSONObject().put("a", "x y").put("b", "50%");
        Request json = request(URL, "mia.json", null, body, null, null);
        assertEquals(body.toString(), new String(json.getBody(), "UTF-8"));
        // The charset in the content type comes from the encoding passed to the constructor.
        assertEquals("application/json; charset=UTF-8", json.getBodyContentType());
        // Form encoding gives a space as + and % as %25.
        assertEquals("a=x+y&b=50%25", new String(request(URL, "mia.www_form", null, body, null, null).getBody(), "UTF-8"));
        // With no rule, a String body is sent as written.
        assertEquals("a=1", new String(request(URL, null, null, "a=1", null, null).getBody(), "UTF-8"));
    }

    @Test
    public void successWrapsCodeHeadersAndBody() throws Exception {
        Request request = request(URL, null, null, null, null, null);
        // result wraps the status code, the response headers and the parsed body.
        JSONObject wrapper = request.parseNetworkResponse(reply(200, "{\"ok\":true}")).result;
        assertEquals(200, wrapper.getInt("code"));
        assertEquals("application/json", wrapper.getJSONObject("headers").getString("Content-Type"));
        assertTrue(wrapper.getJSONObject("body").getBoolean("ok"));
        // A top-level array is not an object, so parsing yields a ParseError instead of a wrapper.
        assertTrue(request.parseNetworkResponse(reply(200, "[1]")).error instanceof ParseError);
    }

    @Test
    public void errorsGiveTheWrapperTheConnectionErrorOrNull() throws Exception {
        List<Object> errors = new ArrayList<>();
        Request request = request(URL, null, null, null, null, new Response() {
            @Override
            public void onSuccess(Object values) {
            }

            @Override
            public void onError(Object error) {
                errors.add(error);
            }
        });
        NoConnectionError offline = new NoConnectionError();
        // The three errors are delivered in order, and the listener records each one.
        request.deliverError(new VolleyError(reply(404, "{\"m\":\"gone\"}")));
        request.deliverError(offline);
        // A 500 whose body is not JSON reaches the listener as null.
        request.deliverError(new VolleyError(reply(500, "oops")));
        JSONObject wrapper = (JSONObject) errors.get(0);
        assertEquals(404, wrapper.getInt("code"));
        assertEquals("gone", wrapper.getJSONObject("body").getString("m"));
        assertSame(offline, errors.get(1));
        assertNull(errors.get(2));
    }
}
