/*
 * Reads layout settings for a UI component described as JSON, where each component keeps its
 * settings under args.layout_params and its children in a components array. Every getter goes
 * through getLayoutParams, which gives an empty object when any level is missing, so each getter
 * falls back to its own default. Sizes and margins are given in dp and turned into pixels with the
 * context's display metrics, and width and height also accept the LayoutParams keywords.
 */
package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public class ComponentUtils {

    /**
     * Never returns null: a null component, a missing args object or a missing layout_params
     * object each gives a new empty JSONObject, and so does a value under those keys that is not
     * an object.
     */
    private static JSONObject getLayoutParams(JSONObject component) {

        if (component == null) {
            return new JSONObject();
        }

        if (component.optJSONObject("args") == null) {
            return new JSONObject();
        }

        if (component.optJSONObject("args").optJSONObject("layout_params") == null) {
            return new JSONObject();
        }

        return component.optJSONObject("args").optJSONObject("layout_params");
    }

    // Converts DIP/DP values to pixels
    public static float getWidth(Context context, JSONObject component) {

        float value = ViewGroup.LayoutParams.MATCH_PARENT;


        String widthString = getLayoutParams(component).optString("width", "match_parent");

        if (widthString.equalsIgnoreCase("match_parent")) {
            value = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (widthString.equalsIgnoreCase("0") || widthString.equalsIgnoreCase("wrap_content")) {
            value = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {

            // A number such as "16" becomes 16 dp in pixels, for example 32.0 at a density of 2.0;
            // text that is neither a keyword nor a number keeps the MATCH_PARENT default.
            try {
                float dpWidth = Float.parseFloat(widthString);

                Resources r = context.getResources();
                value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        dpWidth, r.getDisplayMetrics());

            } catch (Exception e) {

            }
        }

        return value;
    }

    // Converts DIP/DP values to pixels
    public static float getHeight(Context context, JSONObject component) {

        float value = ViewGroup.LayoutParams.MATCH_PARENT;


        String heightString = getLayoutParams(component).optString("height", "match_parent");

        if (heightString.equalsIgnoreCase("match_parent")) {
            value = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (heightString.equalsIgnoreCase("0") || heightString.equalsIgnoreCase("wrap_content")) {
            value = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            // Unlike getWidth, text that fails to parse falls back to WRAP_CONTENT, because a
            // failed parse leaves this value in place.
            value = ViewGroup.LayoutParams.WRAP_CONTENT;

            try {
                float dpHeight = Float.parseFloat(heightString);

                Resources r = context.getResources();
                value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        dpHeight, r.getDisplayMetrics());

            } catch (Exception e) {

            }
        }

        return value;
    }

    // Converts DIP/DP values to pixels
    public static float getMarginTop(Context context, JSONObject component) {
        JSONObject layout_params = getLayoutParams(component);

        Resources r = context.getResources();
        // There is no catch here: a margin that is not a number makes Float.parseFloat throw
        // NumberFormatException to the caller, and a missing margin gives 0 px. The other three
        // margin getters behave the same way.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Float.parseFloat(layout_params.optString("margin_top", "0")), r.getDisplayMetrics());

    }

    // Converts DIP/DP values to pixels
    public static float getMarginBottom(Context context, JSONObject component) {
        JSONObject layout_params = getLayoutParams(component);

        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Float.parseFloat(layout_params.optString("margin_bottom", "0")), r.getDisplayMetrics());

    }

    // Converts DIP/DP values to pixels
    public static float getMarginLeft(Context context, JSONObject component) {
        JSONObject layout_params = getLayoutParams(component);

        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Float.parseFloat(layout_params.optString("margin_left", "0")), r.getDisplayMetrics());

    }

    // Converts DIP/DP values to pixels
    public static float getMarginRight(Context context, JSONObject component) {
        JSONObject layout_params = getLayoutParams(component);

        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Float.parseFloat(layout_params.optString("margin_right", "0")), r.getDisplayMetrics());

    }

    public static float getWeight(JSONObject component) {
        // A missing weight gives 0, and text that is not a number throws NumberFormatException.
        return Float.parseFloat(getLayoutParams(component).optString("weight", "0"));
    }

    public static int getVisibility(JSONObject component) {
        // Any value other than "visible" (ignoring case), "invisible" included, gives GONE rather
        // than INVISIBLE.
        return getLayoutParams(component).optString("visibility", "visible").equalsIgnoreCase("visible") ? View.VISIBLE : View.GONE;
    }

    public static String getPlacement(JSONObject component) {
        return getLayoutParams(component).optString("placement", "none");
    }

    public static int getAlign(JSONObject component) {
        int value = Gravity.CENTER;

        String alignmentString = getLayoutParams(component).optString("align", "center");

        // Unknown text keeps CENTER, and left and right also center vertically.
        if (alignmentString.equalsIgnoreCase("center")) {
            value = Gravity.CENTER;
        } else if (alignmentString.equalsIgnoreCase("left")) {
            value = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        } else if (alignmentString.equalsIgnoreCase("right")) {
            value = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        }

        return value;
    }

    public static JSONObject getChildComponentByName(JSONObject parentComponent, String childName) {
        JSONObject jsonObject = null;

        if (parentComponent == null || childName == null) {
            return null;
        }

        // Returns the first entry of the components array whose name matches childName ignoring
        // case; entries that are not objects are skipped, and the result is null when nothing
        // matches.
        if (parentComponent.optJSONArray("components") != null) {
            //loop all child components
            for (int i = 0; i < parentComponent.optJSONArray("components").length(); i++) {
                jsonObject = parentComponent.optJSONArray("components").optJSONObject(i);
                if (jsonObject != null && jsonObject.optString("name") != null && jsonObject.optString("name").equalsIgnoreCase(childName)) {
                    return jsonObject;
                }
            }
        }
        return null;
    }
}
