/*
 * Flattens a payload into one list of recycler rows. Each section yields at most one header row,
 * its cell rows and at most one footer row, each picked by matching selectors in the configuration
 * and tagged with the matched template under attributeset and its origin under from.
 * getAdaptedData chooses sectioned or flat mode, returns the payload untouched when adaptation
 * fails or yields nothing, and otherwise returns {"data": rows} plus a usable next value.
 * currentUniqueId persists across calls, so the numbering of header and footer rows keeps rising
 * for the life of the wrapper.
 */
package com.zentetix.miacore.components.recycler.sections;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.zentetix.miacore.components.recycler.MIALoadMoreComponent;
import com.zentetix.miacore.components.recycler.MIARecyclerViewConfiguration;
import com.zentetix.miacore.components.recycler.MIARecyclerViewHeaderComponent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAListSectionWrapper {

    private MIARecyclerViewConfiguration configuration;
    /**
     * Counter for generated uniqueid values on header and footer rows. It belongs to the instance
     * and is never reset, so ids stay distinct across successive pages.
     */
    private int currentUniqueId = 1;

    public MIAListSectionWrapper(MIARecyclerViewConfiguration configuration) {
        this.configuration = configuration;
    }

    public JSONObject getAdaptedData(JSONObject payload) {

        JSONArray adapted = null;

        // Any Throwable in either path leaves adapted null, which the check below turns into
        // returning the payload as received.
        if (this.configuration.isMultiSectionsEnabled()) {
            try { adapted = adaptSectionedData(payload); } catch (Throwable e) { }
        } else {
            try { adapted = adaptNotSectionedData(payload); } catch (Throwable e) { }
        }

        // An empty result is treated like a failure, and the raw payload goes back unchanged.
        if (adapted == null || adapted.length() == 0) {
            return payload;
        }

        JSONObject enhanced = null;

        try {
            JSONObject data = new JSONObject();
            data.put("data", adapted);
            // Only data and next reach the returned object, so every other top-level payload key
            // is dropped. If building it throws, null is returned rather than the payload.
            enhanced = mergeNextObject(data, payload);
        } catch (Throwable e) { }

        return enhanced;
    }

    private JSONObject mergeNextObject(JSONObject to, JSONObject payload) {

        if (payload == null) return to;

        if (to == null) to = new JSONObject();
        // Clearing next first ensures the result carries next only when the payload supplies a
        // usable one.
        to.remove("next");

        // next is copied only when it is non-empty and not "EOF" in any letter case. For example,
        // "page3" is copied, while "eof" or a missing key leaves next absent.
        if (payload.optString("next", null) !=null &&
                !payload.optString("next", "").equalsIgnoreCase("") &&
                !payload.optString("next", "").equalsIgnoreCase("EOF")) {

            try {
                to.put("next", payload.optString("next", ""));
            } catch (JSONException e) {
            }
        }

        return to;
    }

    private JSONArray adaptNotSectionedData(JSONObject payload) {

        ArrayList<JSONObject> model = new ArrayList<JSONObject>();

        // The whole payload is treated as one section, giving at most one header row, then all
        // cell rows, then at most one footer row.
        JSONArray hAdapted = adaptHF(payload, this.configuration.getHeader(), "header");
        ArrayList<JSONObject> hListed = toList(hAdapted);
        model.addAll(hListed);

        JSONArray cAdapted = adaptC(payload, this.configuration.getCell(), "cell");
        ArrayList<JSONObject> cListed = toList(cAdapted);
        model.addAll(cListed);

        JSONArray fAdapted = adaptHF(payload, this.configuration.getFooter(), "footer");
        ArrayList<JSONObject> fListed = toList(fAdapted);
        model.addAll(fListed);

        // When no selector produced a row, the raw array under the configured source key is used
        // as-is. If that key holds no array, toList returns null, toArray passes it on, and
        // getAdaptedData then returns the payload.
        if (model.size() == 0) {

            try {

                model = toList(payload.optJSONArray(this.configuration.getSource()));

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        return toArray(model);
    }

    private JSONArray adaptSectionedData(JSONObject payload) {

        if (payload == null || payload.length() == 0) {
            return new JSONArray();
        }

        ArrayList<JSONObject> model = new ArrayList<JSONObject>();

        JSONArray sections = null;

        // The source value may be a real array or a string holding JSON. The string form is parsed
        // with Gson, and each element is re-parsed into an org.json object.
        Object sourceObject = payload.opt(this.configuration.getSource());

        if (sourceObject != null && sourceObject instanceof JSONArray) {

            sections = ((JSONArray) sourceObject);

        } else if (sourceObject != null && sourceObject instanceof String) {

            String sString = sourceObject.toString();
            sections = new JSONArray();
            JsonParser parser = new JsonParser();
            // A string that is not an array, or an element that is not an object, throws outside
            // the JSONException catch and ends the whole adaptation; getAdaptedData then returns
            // the payload.
            JsonArray pjsa = parser.parse(sString).getAsJsonArray();
            for (int i = 0; i < pjsa.size(); i++) {
                try {
                    String oString = pjsa.get(i).getAsJsonObject().toString();
                    JSONObject jsonObject = new JSONObject(oString);
                    sections.put(jsonObject);
                } catch (JSONException je) { je.printStackTrace(); }
            }
        }

        if (sections == null || sections.length() == 0) {
            return new JSONArray();
        }

        // Rows are emitted section by section, so two sections give h1, cells of 1, f1, h2, cells
        // of 2, f2. Entries that are not objects are skipped.
        for (int kk = 0; kk < sections.length(); kk++) {

            JSONObject section = sections.optJSONObject(kk);

            if (section != null) {

                JSONArray hAdapted = adaptHF(section, this.configuration.getHeader(), "header");
                ArrayList<JSONObject> hListed = toList(hAdapted);
                model.addAll(hListed);

                JSONArray cAdapted = adaptC(section, this.configuration.getCell(), "cell");
                ArrayList<JSONObject> cListed = toList(cAdapted);
                model.addAll(cListed);

                JSONArray fAdapted = adaptHF(section, this.configuration.getFooter(), "footer");
                ArrayList<JSONObject> fListed = toList(fAdapted);
                model.addAll(fListed);
            }
        }

        return toArray(model);
    }

    /**
     * Returns at most one row for the section. Selectors are tried in order, and the first one
     * that produces a non-empty object is returned at once.
     */
    private JSONArray adaptHF(JSONObject section, JSONObject configuration, String from) {

        JSONArray notEnhanced = new JSONArray();

        if (configuration == null) return notEnhanced;

        JSONArray selectors = configuration.optJSONArray("selectors");
        JSONArray templates = configuration.optJSONArray("templates");

        if (selectors == null) return notEnhanced;

        for (int i = 0; i < selectors.length(); i++) {

            if (selectors.optJSONObject(i) == null) continue;

            JSONObject enhanced = new JSONObject();

            String id = selectors.optJSONObject(i).optString("id");
            String field = selectors.optJSONObject(i).optString("field");
            String expression = selectors.optJSONObject(i).optString("expression");

            boolean match_selector = false;

            // A missing field or expression reads as an empty string, and so does an empty key on
            // the section, so a selector with only an id matches every section. Otherwise the
            // section's field must equal expression ignoring case; for example, field type with
            // expression promo matches a section whose type is PROMO.
            if ((id != null && field == null && expression == null) ||
                    (id != null && field != null && expression != null &&
                            section.optString(field) != null &&
                            section.optString(field).equalsIgnoreCase(expression))) {

                match_selector = true;
            }

            if (match_selector) {

                // Every template whose id matches the selector id, ignoring case, is applied in
                // turn, so when several match, the last one's attributeset remains.
                for (int j = 0; j < templates.length(); j++) {

                    if (templates.optJSONObject(j) == null ||
                            templates.optJSONObject(j).optString("id") == null ||
                            !templates.optJSONObject(j).optString("id").equalsIgnoreCase(id)) continue;

                    try {
                        enhanced.put("attributeset", templates.optJSONObject(j));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Each binding names a section field whose value is copied as a string under
                    // the same key. A field the section lacks becomes an empty string.
                    if (templates.optJSONObject(j).optJSONArray("bindings") != null) {

                        for (int k = 0; k < templates.optJSONObject(j).optJSONArray("bindings").length(); k++) {

                            if (templates.optJSONObject(j).optJSONArray("bindings").optJSONObject(k) == null) continue;

                            String enhancedKey = templates.optJSONObject(j).optJSONArray("bindings").optJSONObject(k).optString("field");
                            String enhancedValue = section.optString(templates.optJSONObject(j).optJSONArray("bindings").optJSONObject(k).optString("field"));

                            if (enhancedKey != null && enhancedValue != null) {
                                try {
                                    enhanced.put(enhancedKey, enhancedValue);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        // uniqueid and from are added only for templates with a bindings array, so
                        // a template without bindings yields a row holding attributeset alone. A
                        // section field bound under the name uniqueid keeps its own value, yet the
                        // counter still advances.
                        try {
                            if (!enhanced.has("uniqueid")) {
                                enhanced.put("uniqueid", "" + currentUniqueId);
                            }
                            enhanced.put("from", from);

                            currentUniqueId++;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // A selector that did not match leaves enhanced empty and the loop moves to the next
            // selector.
            if (enhanced.length() > 0) {
                notEnhanced.put(enhanced);
                return notEnhanced;
            }
        }

        return notEnhanced;
    }

    /**
     * Builds cell rows. For each selector with rules, the items under the section's source key are
     * matched against those rules, and each item yields at most one row per selector. Rows are
     * ordered by selector, then by item.
     */
    private JSONArray adaptC(JSONObject section, JSONObject configuration, String from) {

        JSONArray model = new JSONArray();

        if (configuration == null) return model;

        JSONArray selectors = configuration.optJSONArray("selectors");
        JSONArray templates = configuration.optJSONArray("templates");

        if (selectors == null) return model;

        for (int i = 0; i < selectors.length(); i++) {

            if (selectors.optJSONObject(i) == null || selectors.optJSONObject(i).optJSONArray("rules") == null) continue;

            String source = selectors.optJSONObject(i).optString("source");

            if (source == null) continue;

            // A section without the source key contributes nothing for this selector. A non-array
            // value is parsed from its string form, and a value that does not parse gives no
            // items.
            Object topSource = section == null ? null : section.opt(source);

            if (topSource == null) continue;

            JSONArray itemsSource = null;

            if (topSource instanceof JSONArray) {
                itemsSource = (JSONArray) topSource;
            } else {

                try {
                    itemsSource = new JSONArray(topSource.toString());
                } catch (JSONException e) {
                    itemsSource = new JSONArray();
                }
            }

            for (int x = 0; x < itemsSource.length(); x++) {

                // Item entries that are not JSON objects are skipped.
                if (itemsSource.optJSONObject(x) == null) continue;

                for (int j = 0; j < selectors.optJSONObject(i).optJSONArray("rules").length(); j++) {

                    if (selectors.optJSONObject(i).optJSONArray("rules").optJSONObject(j) == null) continue;

                    String id = selectors.optJSONObject(i).optJSONArray("rules").optJSONObject(j).optString("id");
                    String field = selectors.optJSONObject(i).optJSONArray("rules").optJSONObject(j).optString("field");
                    String expression = selectors.optJSONObject(i).optJSONArray("rules").optJSONObject(j).optString("expression");

                    if (field != null && field.length() > 0 &&
                            itemsSource.optJSONObject(x).optString(field) == null) continue;

                    boolean match_selector = false;

                    // A rule matches when the item's field equals expression ignoring case. For
                    // example, with rules [{id promo, field kind, expression promo}, {id plain,
                    // field "", expression ""}], an item with kind PROMO gets promo and one with
                    // kind news gets plain.
                    if (id != null && field != null && expression != null &&
                            itemsSource.optJSONObject(x).optString(field) != null &&
                            itemsSource.optJSONObject(x).optString(field).equalsIgnoreCase(expression)) {
                        match_selector = true;
                    }

                    // A rule whose field and expression are both empty matches every item, so
                    // placing it last gives a default template.
                    if (id != null && field != null && field.length() == 0 &&
                            expression != null && expression.length() == 0) {
                        match_selector = true;
                    }

                    if (!match_selector) continue;

                    // A matched rule whose id has no template falls through to the next rule. Only
                    // a found template stops both loops.
                    for (int k = 0; k < templates.length(); k++) {

                        if (templates.optJSONObject(k) == null ||
                                templates.optJSONObject(k).optString("id") == null ||
                                !templates.optJSONObject(k).optString("id").equalsIgnoreCase(id)) continue;

                        JSONObject enhanced = createEnhancedObject(itemsSource.optJSONObject(x), templates.optJSONObject(k), from);

                        if (enhanced.length() > 0) model.put(enhanced);

                        // first matching template and rule win
                        k = templates.length();
                        j = selectors.optJSONObject(i).optJSONArray("rules").length();
                    }
                }
            }
        }

        return model;
    }

    /**
     * Items whose uniqueid equals the load-more or header component id pass through with all their
     * keys and no attributeset. Their from is forced to footer or header, so they keep that role
     * wherever they sit in the cell source.
     */
    private JSONObject createEnhancedObject(JSONObject item, JSONObject template, String from) {

        JSONObject ret = new JSONObject();

        if (item.optString("uniqueid") != null &&
                (item.optString("uniqueid").equalsIgnoreCase(MIALoadMoreComponent.unique_id) ||
                item.optString("uniqueid").equalsIgnoreCase(MIARecyclerViewHeaderComponent.unique_id))) {

            Iterator<String> keys = item.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object val = item.opt(key);
                try {
                    ret.put(key, val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                if (item.optString("uniqueid") != null && item.optString("uniqueid").equalsIgnoreCase(MIALoadMoreComponent.unique_id)) {
                    ret.put("from", "footer");
                } else if (item.optString("uniqueid") != null && item.optString("uniqueid").equalsIgnoreCase(MIARecyclerViewHeaderComponent.unique_id)) {
                    ret.put("from", "header");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            // attributeset is set before the item keys are copied, so an item key named
            // attributeset replaces the template. from is written last and overrides any from in
            // the item.
            try {
                ret.put("attributeset", template);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Iterator<String> keys = item.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object val = item.opt(key);
                try {
                    ret.put(key, val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                ret.put("from", from);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Null stays null so a missing array can be told apart from an empty one. Entries that are not
     * objects become null elements.
     */
    private ArrayList<JSONObject> toList(JSONArray array) {

        if (array == null) return null;
        if (array.length() == 0) return new ArrayList<JSONObject>();

        ArrayList<JSONObject> list = new ArrayList<JSONObject>();

        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }

        return list;
    }

    /**
     * Null passes through as null, which getAdaptedData treats like a failed adaptation.
     */
    private JSONArray toArray(ArrayList<JSONObject> list) {

        if (list == null) return null;
        if (list.size() == 0) return new JSONArray();

        JSONArray array = new JSONArray();

        for (int i = 0; i < list.size(); i++) {
            array.put(list.get(i));
        }

        return array;
    }

}
