/*
 * Static helpers for request urls of the form "endpoint?query" and for JSON objects. Request uses
 * the three url helpers to merge query pairs and to fill placeholders. squidResolve copies a
 * JSONObject recursively, swapping values that MIASquid recognises and turning every other value
 * into text.
 */
package com.zentetix.miacore.api.content;

import android.content.Context;

import com.zentetix.miacore.components.MIASquid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONObject;

///
/// Utils
///

public class ApiUtils {

    public static String getEndpointFromFullUrl(String url) {
        // StringTokenizer skips empty pieces, so only a url with non-empty text on both sides of a
        // single "?" passes. "a?b" gives "a", while "a?", "?b" and "a?b?c" give "". A url with no
        // "?" comes back unchanged.
        String result = url;

        if(url == null)
            return "";

        if(url.contains("?")){
            StringTokenizer tokens = new StringTokenizer(url, "?");
            if(tokens.countTokens() != 2)
                return "";
            result = tokens.nextToken();
        }

        return result;
    }

    /**
     * The part before "?" is split at each "{p}", so "x{p}y?q=1" gives {"x","y"}. A url without
     * "?" gives an empty set.
     */
    public static Set<String> getPlaceholdersFromEndpoint(String url) {
        if(url == null)
            return new HashSet<>();

        if(!url.contains("?"))
            return new HashSet<>();

        StringTokenizer tokens = new StringTokenizer(url, "?");
        if(tokens.countTokens() != 2) return new HashSet<>();

        Set<String> result = new HashSet<>();
        // The pieces go into a HashSet, so repeats collapse and their order is not kept.
        for (String piece : tokens.nextToken().split("\\{p\\}"))
            if (!piece.isEmpty()) result.add(piece);

        return result;
    }

    public static Map<String, String> getParamsFromFullUrl(String url) {
        if(url == null)
            return new HashMap<>();

        if(!url.contains("?"))
            return new HashMap<>();

        StringTokenizer tokens = new StringTokenizer(url, "?");
        Map<String, String> result = new HashMap<>();

        if(tokens.countTokens() != 2)
            return result;
        tokens.nextToken();

        StringTokenizer params = new StringTokenizer(tokens.nextToken(), "&");
        while (params.hasMoreTokens()) {
            String param = params.nextToken();
            StringTokenizer values = new StringTokenizer(param != null ? param : "", "=");
            // A pair is kept only when it splits into exactly two non-empty parts, so "a=", "=b"
            // and "a=b=c" are dropped. Values are not decoded, and a repeated key keeps its last
            // value.
            if(values.countTokens() == 2) {
                String key = values.nextToken();
                String value = values.nextToken();
                result.put(key, value);
            }
        }


        return result;
    }

    public static JSONObject squidResolve(Context context, JSONObject source) {
        JSONObject result = null;

        if(source == null) {
            return result;
        }

        // A null source gives null; otherwise a new object is built and the source is left as it
        // is.
        result = new JSONObject();
        Iterator<String> keys = source.keys();

        while(keys.hasNext()) {
            String key = keys.next();
            Object value = source.opt(key);

            if(value instanceof JSONObject) {
                try {
                    result.put(key, ApiUtils.squidResolve(context, (JSONObject) value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // If this throws, the trace is printed and the original value is kept. A null
                    // from MIASquid.get becomes "".
                    if(MIASquid.isSquid(value.toString()))
                        value = MIASquid.get(context, value.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String v = value != null ? value.toString() : "";

                // Booleans, and strings equal to "true" or "false" ignoring case, become "1" and
                // "0".
                if(v != null && v.equalsIgnoreCase("true"))
                    v = "1";
                else if(v != null && v.equalsIgnoreCase("false"))
                    v = "0";

                try {
                    result.put(key, v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

}
