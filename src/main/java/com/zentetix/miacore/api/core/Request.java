/*
 * Sends one HTTP call through Volley and hands the reply to a Response callback. The superclass
 * gets placeholder values, and Volley reads the real method, url, headers and body through the
 * getters overridden here, each steered by the rule string. A reply becomes a JSON object {code,
 * headers, body} passed to onSuccess. Failures reach onError as the raw NoConnectionError, as the
 * same kind of object built from the error reply, or as null.
 */
package com.zentetix.miacore.api.core;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zentetix.miacore.api.content.ApiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request extends JsonObjectRequest {

    ////
    //// Attributes
    ////

    private int method;
    /**
     * Charset name for the body and its content type; null means Volley's default.
     */
    private String encoding;
    private String url;
    /**
     * Chooses the encoding. The query rules are "qmark_implicit_query",
     * "qmark_append_query_builder", "qmark_explicit_query" and "path_query"; the body rules are
     * "mia.www_form" and "mia.json". A null rule and any other text each fall to a default branch
     * in every getter.
     */
    private String rule;

    private Object headers;
    private Object body;
    private Object query;

    ////
    //// Constructors
    ////

    public Request(int method, Route route, Object headers, Object body, Object query, Response response) {
        // The url is base + "/" + path. The rule is the route's query builder when method equals
        // Method.GET's value, and its body builder otherwise. Route returns "" rather than null
        // when a builder is unset, and "" matches no rule, so such a request sends neither its
        // query object nor its own headers.
        this(method, route.retrieveEncoding(), route.retrieveBase() + "/" + route.retrievePath(), method == com.zentetix.miacore.api.content.Method.GET.getValue() ? route.retrieveGet() : route.retrievePost(), headers, body, query, response);
    }

    public Request(int method, String encoding, String url, String rule, Object headers, Object body, Object query, Response response) {
        // The method, url and body passed to the superclass are placeholders; the getters below
        // supply the real ones.
        super(-1, null, null, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject json) {
                if(response != null) response.onSuccess(json);
            }

        }, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A NoConnectionError is passed on as is. An error that carries a reply
                        // becomes {code, headers, body}, or null when that reply body is not a
                        // JSON object. Any other error gives null.
                        if(error != null && error instanceof NoConnectionError){
                            if(response != null) response.onError(error);
                        }else if(error != null && error.networkResponse != null) {
                            if (response != null) {
                                try {
                                    response.onError(jsonOf(error.networkResponse));
                                } catch (Exception e) {
                                    response.onError(null);
                                }
                            }
                        }else{
                            if(response != null) response.onError(null);
                        }
                    }

                }
        );

        this.method = method;
        this.encoding = encoding;
        this.url = url;
        this.rule = rule;

        this.headers = headers;
        this.body = body;
        this.query = query;
    }

    ////
    //// Inherited methods
    ////

    @Override
    public int getMethod() {
        return method;
    }

    @Override
    public String getUrl() {
        // With a null rule, or with "qmark_explicit_query" or "path_query", urlWith merges or
        // fills the query. Any other rule returns the url unchanged.
        String result = url;

        if(rule != null) {
            // These rules append the query object's pairs, URL-encoded, to the url. No "?" is added
            // when the url ends with "?", or contains one and ends with "&". For example, "h/p" with
            // {a:1,b:"x y"} gives "h/p?a=1&b=x+y", with pair order following the map. A non-object
            // or empty query leaves the url unchanged.
            if(rule.equalsIgnoreCase("qmark_implicit_query") || rule.equalsIgnoreCase("qmark_append_query_builder")) {
                Map<String, String> params = dictionaryOf(query);
                if(params != null && params.size() > 0) {
                    String queryString = "";
                    if (result.endsWith("?")) queryString = "";
                    else if (result.contains("?") && result.endsWith("&")) queryString = "";
                    else queryString = "?";

                    for(Map.Entry<String,String> entry : params.entrySet()) {
                        if(entry != null && entry.getKey() != null) {
                            // The first pair follows the leading "?" or the url's own trailing "?"
                            // or "&"; each later pair is preceded by "&".
                            if(!queryString.isEmpty() && !queryString.endsWith("?") && !queryString.endsWith("&"))
                                queryString += "&";

                            queryString += encoded(entry.getKey()) + "=" + encoded(entry.getValue());
                        }
                    }

                    result = url.concat(queryString);
                }
            } else if (rule.equalsIgnoreCase("qmark_explicit_query") || rule.equalsIgnoreCase("path_query")) {
                result = urlWith(url, query);
            }
        } else {
            result = urlWith(url, query);
        }

        return result;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // mia.www_form and mia.json each set one fixed header, and any other non-null rule sends
        // none. The headers object is copied only when the rule is null, either from a HashMap or
        // from a JSONObject with its values as text.
        Map<String, String> result = new HashMap<>();

        if(rule != null) {
            if (rule.equalsIgnoreCase("mia.www_form")) {
                result.put("Content-Type", "application/x-www-form-urlencoded");
            }else if(rule.equalsIgnoreCase("mia.json")){
                result.put("Accept-Language", "it-IT, en-US");
            }
        }else if(headers != null && headers instanceof HashMap) {
            result.putAll((HashMap<String,String>) headers);
        } else if(headers != null && headers instanceof JSONObject) {
            result.putAll(dictionaryOf(headers));
        }

        return result;
    }

    @Override
    protected String getParamsEncoding() {
        if(encoding == null)
            return super.getParamsEncoding();

        return encoding;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Form fields are the body's JSONObject values as strings, only under mia.www_form;
        // getBody builds the form text from them.
        return rule != null && rule.equalsIgnoreCase("mia.www_form") ? dictionaryOf(body) : new HashMap<String, String>();
    }

    @Override
    public String getBodyContentType() {
        // With a null encoding this gives "application/json; charset=UTF-8"; other rules keep the
        // parent's type.
        return rule != null && rule.equalsIgnoreCase("mia.json") ? String.format("application/json; charset=%s", getParamsEncoding()) : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() {
        byte[] body = null;
        // Under mia.json only a JSONObject body is sent as JSON text, encoded in the params
        // charset so it matches the declared content type. A body of another kind falls through to
        // the last branch.
        if(rule != null && rule.equalsIgnoreCase("mia.json") && this.body != null && this.body instanceof JSONObject) {
            JSONObject json = (JSONObject) this.body;
            body = json.toString().getBytes(Charset.forName(getParamsEncoding()));
        } else if(rule != null && rule.equalsIgnoreCase("mia.www_form") && this.body instanceof JSONObject) {
            // The fields of getParams are sent form-encoded: {a:"x y",b:1} gives "a=x+y&b=1".
            String form = "";
            try {
                for(Map.Entry<String, String> entry : getParams().entrySet())
                    form += (form.isEmpty() ? "" : "&") + URLEncoder.encode(entry.getKey(), getParamsEncoding()) + "=" + URLEncoder.encode(entry.getValue(), getParamsEncoding());
            } catch (Exception e) {
                // Wrapped because this override declares no checked exception.
                throw new RuntimeException(e);
            }
            // URLEncoder output is plain ASCII, so the default charset used by getBytes does not
            // alter it.
            body = form.getBytes();
        } else {
            // Otherwise the body is sent as the bytes of its toString(). A null body sends
            // nothing.
            body = this.body != null ? this.body.toString().getBytes() : null;
        }
        return body;
    }

    @Override
    protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // jsonOf throws when the body is not a JSON object, and it returns null only for a null
        // response. Either way a ParseError goes to the error listener, and since a ParseError
        // made from an exception has no networkResponse, onError receives null.
        com.android.volley.Response<JSONObject> result = null;
        try {
            JSONObject json = jsonOf(response);
            if(json != null) {
                result = com.android.volley.Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
            } else throw new Exception();
        } catch (Exception e) {
            result = com.android.volley.Response.error(new ParseError(e));
        }
        return result;
    }

    ////
    //// My private methods
    ////

    private static String urlWith(String url, Object params) {
        String result = url;

        // Query pairs already in the url are merged with the new ones, URL-encoded, and new values
        // win: "u?a=1" with {a:2,b:"x y"} gives "u?a=2&b=x+y" in map order.
        if(params instanceof JSONObject) {
            JSONObject json = (JSONObject) params;
            Map<String, String> map = dictionaryOf(json);
            // Values already in the url stay as written, while new keys and values are encoded
            // first. An old key is replaced only when encoding leaves the new key unchanged.
            Map<String, String> url_map = ApiUtils.getParamsFromFullUrl(url);
            for(Map.Entry<String, String> entry : map.entrySet())
                url_map.put(encoded(entry.getKey()), encoded(entry.getValue()));
            result = ApiUtils.getEndpointFromFullUrl(url);

            // "?" is added only when the merged map is non-empty. The endpoint is "" when the url
            // holds more than one "?".
            if(url_map.size() > 0) result = result.concat("?");
            for(String key : url_map.keySet()) {
                if(result.endsWith("?"))
                    result = result.concat(key + "=" + url_map.get(key));
                else if(!result.endsWith("&"))
                    result = result.concat("&" + key + "=" + url_map.get(key));
            }
        } else if(params instanceof JSONArray) {
            JSONArray json = (JSONArray) params;
            Set<String> arr = arrayOf(json);
            // For an array query the url becomes its placeholder pieces, then the array's strings,
            // joined with no separator. Both come from HashSets, so "x{p}y?q=1" with ["7"] gives
            // "x", "y" and "7" in set order, and duplicates appear once. A query of any other kind
            // leaves the url as it is.
            Set<String> path = ApiUtils.getPlaceholdersFromEndpoint(url);
            String tmp = "";

            for(String s : path)
                tmp = tmp.concat(s);
            for(String s : arr)
                tmp = tmp.concat(s);

            result = tmp;
        }
        return result;
    }

    /**
     * The text URL-encoded in UTF-8 for a query: "a b&c" gives "a+b%26c".
     */
    private static String encoded(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this catch only satisfies the checked
            // exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds {code, headers, body}. The body is decoded with the Content-Type charset, or utf-8,
     * and parsed as a JSON object, which throws for an empty body or a JSON array.
     */
    private static JSONObject jsonOf(NetworkResponse networkResponse) throws Exception {
        JSONObject result = null;
        if(networkResponse != null){
            result = new JSONObject();
            result.put("code", networkResponse.statusCode);
            result.put("headers", new JSONObject(networkResponse.headers));
            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
            result.put("body", new JSONObject(json));
        }
        return result;
    }

    private static Map<String, String> dictionaryOf(Object dictionary) {
        Map<String, String> result = new HashMap<>();
        if(dictionary != null && dictionary instanceof JSONObject)
        {
            JSONObject value = (JSONObject) dictionary;
            Iterator<String> iterator = value.keys();

            while(iterator.hasNext()) {
                String key = iterator.next();
                // Values are read as text, so numbers and nested objects become strings. Input
                // that is not a JSONObject gives an empty map.
                String val = value.optString(key, "");
                result.put(key, val);
            }
        }
        return result;
    }

    private static Set<String> arrayOf(Object array) {
        Set<String> result = new HashSet<>();
        if(array != null && array instanceof JSONArray) {
            JSONArray arr = (JSONArray) array;
            for (int i = 0; i < arr.length(); i++) {
                // Elements go into a HashSet as text, so repeats collapse and order is lost.
                String value = arr.optString(i);
                result.add(value);
            }
        }
        return result;
    }

}
