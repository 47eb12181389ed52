package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A component that mutates a selector to a value (or array, or object) specified by a CAS.
 * <p>
 * Args:
 * <ul>
 * <li>context (object): The data to give to the selector when accessing <code>.context</code>.</li>
 * </ul>
 * Receptors:
 * <ul>
 * <li>mutate_data (/string/, /array/ or /map/): The selector(s) to mutate.</li>
 * <li>set_context (/map/): The new .context value to use.</li>
 * </ul>
 * Emissions:
 * <ul>
 * <li>value_dict (/map/): A JSONObject with the mutated object's CAS having replaced the selectors.</li>
 * <li>value_string (/string/): A mutated selector.</li>
 * <li>value_array (/array/): A JSONArray with the mutated selectors.</li>
 * </ul>
 */
@Receptors({
        @Receptor({"mutate_data", "mutateData"}),
        @Receptor({"set_context", "setContext"}),
})
@Signals({
        @Signal({"value_dict", "onDictionaryValue"}),
        @Signal({"value_string", "onStringValue"}),
        @Signal({"value_array", "onArrayValue"}),
        @Signal({"error", "onError"})
})
public class MIASquidComponent extends MIABaseComponent {

    // Holds the selector context used for strings that contain ".context". set_context replaces it
    // wholesale.
    private JSONObject context = null;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = new JSONObject();
        // If args is missing, this throws and the context falls back to an empty object. If args
        // has no "context" key, the context becomes null.
        try {
            JSONObject args = getComponent().optJSONObject("args");
            context = args.optJSONObject("context");
        } catch (Exception e) {
            context = new JSONObject();
        }

        // When the context manager returns, its result replaces the args context. If the call
        // throws, the args value is kept.
        try {
            context = getMiaBaseContainer().getContextManager().get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Retaining the instance keeps the current context across configuration changes.
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String targetComponentUid, String triggerEvent, Object message) {
        return null;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    /**
     * mutateData
     * @param callSiteObject /object/: The input for the receptor.
     */
    private void mutateData(Object callSiteObject) {
        // The action depends on the input type. Null and any type other than String, JSONArray or
        // JSONObject emit nothing.
        if (callSiteObject != null) {
            if (callSiteObject instanceof String) {
                String input = callSiteObject.toString();
                String ret;
                // The context is converted to a map on every call, so a set_context takes effect
                // on the next mutation.
                if (input.contains(".context")) {
                    ret = MIASquid.getContext(JSONUtils.JSONObjectToHashMap(context), input);
                } else {
                    ret =  MIASquid.get(getActivity(), input);
                }
                // A null resolution emits nothing.
                if (ret != null) {
                    fireSignal("onStringValue", ret);
                }
            } else if (callSiteObject instanceof JSONArray) {
                JSONArray input = (JSONArray) callSiteObject;
                JSONArray ret = new JSONArray();
                for (int i = 0; i < input.length(); i++) {
                    // Each element is resolved through its string form. Null results are skipped,
                    // so the output can be shorter than the input and indices need not line up.
                    String val = input.optString(i);

                    if (val != null) {
                        if (val.contains(".context")) {
                            val = MIASquid.getContext(JSONUtils.JSONObjectToHashMap(context), val);
                        } else {
                            val = MIASquid.get(getActivity(), val);
                        }
                        if (val != null) {
                            ret.put(val);
                        }
                    }
                }
                // An array in which nothing resolved emits nothing.
                if (ret.length() > 0) {
                    fireSignal("onArrayValue", ret);
                }
            } else if (callSiteObject instanceof JSONObject) {
                JSONObject input = (JSONObject) callSiteObject;
                JSONObject ret = getResolvedJSONObject(input);
                // An object in which nothing resolved emits nothing.
                if (ret.length() > 0) {
                    fireSignal("onDictionaryValue", ret);
                }
            }
        }
    }

    /**
     * Logic for mutating a JSONObject.
     * @param jo The JSONObject to mutate.
     * @return JSONObject in resolved form.
     */
    private JSONObject getResolvedJSONObject(JSONObject jo) {
        // Nested objects are resolved recursively and kept even when they come back empty. Any
        // other value, such as a number or an array, is resolved through its string form and
        // stored as a string. Keys whose value resolves to null are dropped.
        JSONObject ret = new JSONObject();
        Iterator<String> iterator = jo.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object val = jo.opt(key);
            if (val != null) {
                if (val instanceof JSONObject) {
                    JSONObject val1 = getResolvedJSONObject((JSONObject)val);
                    try {
                        ret.put(key, val1);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                } else {
                    String str = val.toString();
                    if (str.contains(".context")) {
                        str = MIASquid.getContext(JSONUtils.JSONObjectToHashMap(context), str);
                    } else {
                        str = MIASquid.get(getActivity(), str);
                    }
                    if (str != null) {
                        try {
                            ret.put(key, str);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * setContext
     * @param callSiteObject /map/ The .context hierarchy for the Selector service.
     */
    private void setContext(Object callSiteObject) {
        // Input that is not an object, including null, leaves the current context unchanged.
        if (callSiteObject != null && callSiteObject instanceof JSONObject) {
            context = (JSONObject) callSiteObject;
        }
    }

}
