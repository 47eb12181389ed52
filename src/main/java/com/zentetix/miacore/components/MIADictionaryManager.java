/*
 * A component with no UI that keeps one JSONObject dictionary and works on it through receptor
 * methods. Reads are answered by firing signals (onAllObjects, onAllKeys, onDictionary, onCount,
 * onObject) rather than by return values, and onMessageReceived always returns null. The component
 * args supply the key that setObject writes under, the enable_squid flag and the initial
 * dictionary. When squid is enabled, setDictionary resolves every value through MIASquid;
 * addObjects and setObject store values as given.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each receptor name is paired with the private method of the same meaning below.
 */
@Receptors({
        @Receptor({"r_get_objects", "getObjects"}),
        @Receptor({"r_get_keys", "getKeys"}),
        @Receptor({"r_get_dictionary", "getDictionary"}),
        @Receptor({"r_get_count", "getCount"}),
        @Receptor({"r_get_object", "getObject"}),
        @Receptor({"r_set_dictionary", "setDictionary"}),
        @Receptor({"r_set_object", "setObject"}),
        @Receptor({"r_add_objects", "addObjects"}),
        @Receptor({"r_remove_all_objects", "removeAllObjects"}),
        @Receptor({"r_remove_object", "removeObject"})
})
@Signals({
        // Each signal name is paired with the event name that the read methods pass to fireSignal.
        @Signal({"s_dictionary", "onDictionary"}),
        @Signal({"s_all_keys", "onAllKeys"}),
        @Signal({"s_all_objects", "onAllObjects"}),
        @Signal({"s_count", "onCount"}),
        @Signal({"s_object", "onObject"})
})
public class MIADictionaryManager extends MIABaseComponent {
    // optString yields an empty string, not null, when args has no key entry; it is null only if
    // reading args fails.
    private String key;
    private JSONObject dictionary;
    // Enables MIASquid resolution in setDictionary only.
    private boolean squid;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        try {
            key = getComponent().optJSONObject("args").optString("key");
        } catch (Exception e) {
            key = null;
        }
        try {
            squid = getComponent().optJSONObject("args").optBoolean("enable_squid");
        } catch (Exception e) {
            squid = false;
        }
        try {
            // Null when absent; getObjects and getKeys then fire nothing until setDictionary or
            // addObjects supplies one.
            dictionary = getComponent().optJSONObject("args").optJSONObject("dictionary");
        } catch (Exception e) {
            dictionary = null;
        }
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object data) {
        return null;
    }


    // Returns the value as a string in every case, so squid mode turns numbers and nested objects
    // into text, for example 5 becomes "5". A squid value is replaced by its lookup, unless the
    // lookup gives null, another squid, "null" or an empty string; the original text is then kept.
    private String resolveSquid(Object value) {
        String strValue = value == null ? null : value.toString();

        if (MIASquid.isSquid(strValue)) {
            strValue = MIASquid.get(getContext(), strValue);
            if (strValue == null || MIASquid.isSquid(strValue) || strValue.equalsIgnoreCase("null") || strValue.length() == 0) {
                strValue = value == null ? null : value.toString();
            }
        }
        return strValue;
    }

    // Values are emitted in the dictionary's key iteration order, matching getKeys.
    private void getObjects(@Nullable Object data) {
        if (dictionary != null) {
            JSONArray objects = new JSONArray();
            Iterator<String> keys = dictionary.keys();
            while (keys.hasNext()) {
                objects.put(dictionary.opt(keys.next()));
            }
            fireSignal("onAllObjects", objects);
        }
    }

    private void getKeys(@Nullable Object data) {
        if (dictionary != null) {

            JSONArray mKeys = new JSONArray();
            Iterator<String> keys = dictionary.keys();
            while (keys.hasNext()) {
                mKeys.put(keys.next());
            }
            fireSignal("onAllKeys", mKeys);
        }
    }

    // Unlike the other reads, this fires even when no dictionary is set.
    private void getDictionary(@Nullable Object data) {
        JSONObject copy = JSONUtils.copyJSONObject(dictionary);
        fireSignal("onDictionary", copy);
    }

    private void getCount(@Nullable Object data) {
        // Reports 0 for a missing dictionary and counts only top-level keys.
        int count = (dictionary == null ? 0 : dictionary.length());
        fireSignal("onCount", count);
    }

    private void getObject(@Nullable Object data) {
        // the key is a dot-separated path, e.g. "id.width"
        if (dictionary == null || data == null) {
            return;
        }

        // Each token but the last steps one level deeper. For "id.width" with {"id":{"width":3}}
        // the loop consumes "id", then "width" is looked up and 3 is fired. A missing intermediate
        // key breaks early, so with "a.b.c" and no "a" the token "b" is looked up at the top
        // level.
        JSONObject current = JSONUtils.copyJSONObject(dictionary);
        Object dataVal;
        String key;
        StringTokenizer stringTokenizer = new StringTokenizer(data.toString(), ".");
        while (stringTokenizer.countTokens() > 1) {
            key = stringTokenizer.nextToken();
            if (current == null || !current.has(key)) {
                break;
            }
            dataVal = current.opt(key);
            if (dataVal instanceof JSONObject) {
                current = (JSONObject) dataVal;
            } else if (dataVal instanceof LinkedTreeMap) {
                // Nested maps from Gson parsing are converted so the walk can continue on them.
                current = JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap) dataVal);
            } else {
                try {
                    // Other values are parsed as JSON text; anything unparsable becomes an empty
                    // object, so the final lookup misses.
                    current = new JSONObject(dataVal.toString());
                } catch (JSONException je) {
                    current = new JSONObject();
                }
            }
        }

        key = stringTokenizer.nextToken();
        Object obj = null;
        if (current != null) {
            obj = current.opt(key);
        }
        // Nothing is fired when the path resolves to no value.
        if (obj != null) {
            fireSignal("onObject", obj);
        }
    }

    // Adopts the given object itself; in squid mode it builds a new object of resolved string
    // values. Non-JSONObject data is ignored.
    private void setDictionary(@Nullable Object data) {
        if (data != null && data instanceof JSONObject) {
            dictionary = (JSONObject) data;

            if (squid) {
                JSONObject entry = new JSONObject();
                String key;
                Object value;
                Iterator<String> keys = dictionary.keys();
                while (keys.hasNext()) {
                    key = keys.next();
                    value = dictionary.opt(key);
                    value = resolveSquid(value);
                    try {
                        entry.put(key, value);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
                dictionary = entry;
            }
        }
    }

    private void setObject(@Nullable Object data) {
        // Writes data under the configured key, and only into an existing dictionary.
        if (key != null && data != null && dictionary != null) {
            try {
                dictionary.put(key, data);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    // Adopts the object directly when no dictionary exists; otherwise merges top-level keys,
    // overwriting existing ones. No squid resolution here.
    private void addObjects(@Nullable Object data) {
        if (data != null && data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;
            if (dictionary == null) {
                dictionary = object;
            } else {
                String key;
                Object value;
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    key = keys.next();
                    value = object.opt(key);
                    try {
                        dictionary.put(key, value);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        }
    }

    private void removeAllObjects(@Nullable Object data) {
        // Leaves an empty, non-null dictionary, so getCount reports 0 and setObject works
        // afterwards.
        dictionary = new JSONObject();
    }

    // Removes a top-level key only; dotted paths are not walked here.
    private void removeObject(@Nullable Object data) {
        if (data != null && dictionary != null) {
            String key = data.toString();
            dictionary.remove(key);
        }
    }
}
