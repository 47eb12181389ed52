/*
 * Resolves per-item display settings, reading each from the item's own "attributeset" first and
 * otherwise from the first binding or style in the list configuration. When the fallback path
 * breaks, a chained call on a missing link throws and the catch supplies an empty default instead:
 * an empty string, array or object. Layout params have no fallback and come back null when the
 * item lacks them.
 */
package com.zentetix.miacore.components.recycler.sections;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIAListDataExtractor {

    private JSONObject configuration;

    public MIAListDataExtractor(JSONObject configuration) {
        this.configuration = configuration;
    }

    public String getTemplateName(JSONObject item) {

        String template = "";

        if (item != null &&
                item.optJSONObject("attributeset") != null &&
                item.optJSONObject("attributeset").optString("template") != null) {
            template = item.optJSONObject("attributeset").optString("template");
        } else {
            try {
                // The fallback path is args.bindings[0].template. Any missing link throws, and the
                // catch leaves the template name empty.
                template = this.configuration.optJSONObject("args").optJSONArray("bindings")
                        .optJSONObject(0).optString("template");
            } catch (Exception e) {
                template = "";
                e.printStackTrace();
            }
        }

        return template;
    }

    public JSONArray getBindings(JSONObject item) {

        JSONArray bindings = null;

        if (item != null &&
                item.optJSONObject("attributeset") != null &&
                item.optJSONObject("attributeset").optJSONArray("bindings") != null) {
            bindings = item.optJSONObject("attributeset").optJSONArray("bindings");
        } else {
            try {
                // The fallback is the first binding's descriptor array, or an empty array when the
                // path breaks.
                bindings = this.configuration.optJSONObject("args").optJSONArray("bindings")
                        .optJSONObject(0).optJSONArray("descriptor");
            } catch (Exception e) {
                bindings = new JSONArray();
            }
        }

        return bindings;
    }

    public JSONObject getStyles(JSONObject item) {

        JSONObject styles = null;

        if (item != null &&
                item.optJSONObject("attributeset") != null &&
                item.optJSONObject("attributeset").optJSONObject("styles") != null) {
            styles = item.optJSONObject("attributeset").optJSONObject("styles");
        } else {
            try {
                // The fallback is args.styles[0].items[0].rules, or an empty object when any link
                // is missing.
                styles = this.configuration.optJSONObject("args").optJSONArray("styles")
                        .optJSONObject(0).optJSONArray("items").optJSONObject(0).optJSONObject("rules");
            } catch (Exception e) {
                styles = new JSONObject();
            }
        }

        return styles;
    }

    public JSONObject getLayoutParams(JSONObject item) {

        JSONObject parameter = null;

        // No configuration fallback here, so the result is null when the item has no
        // layout_params.
        if (item != null &&
                item.optJSONObject("attributeset") != null &&
                item.optJSONObject("attributeset").optJSONObject("layout_params") != null) {
            parameter = item.optJSONObject("attributeset").optJSONObject("layout_params");
        }

        return parameter;
    }

}
