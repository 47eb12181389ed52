package com.zentetix.miacore.style;

import android.content.Context;
import android.view.View;

import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Styles a view and its tagged views for a state from style rules {tag: {css}}, where "#" is the
 * view itself (or the view tagged "#") and "tag_state" (e.g. "title_error") the style of a state:
 * a group's plain style first, then the style of the base state (what a highlighted view stands
 * in), then that of the state. The CSS is MIAStyler's.
 */
public class Styler {

    public static void applyStyleFromState(Context context, View view, JSONObject rules, MIAUIKitViewState state, MIAUIKitViewState baseState) {
        if (view == null || rules == null) return;
        for (Iterator<String> keys = rules.keys(); keys.hasNext(); ) {
            String key = keys.next();
            View target = key.equals("#") || key.equals(view.getTag()) ? view : view.findViewWithTag(key);
            if (target == null || rules.optJSONObject(key) == null || isStateGroup(key)) continue;
            MIAStyler.bindStyle(context, target, rules.optJSONObject(key));
            if (state == MIAUIKitViewState.HIGHLIGHTED) {
                MIAStyler.bindStyle(context, target, rules.optJSONObject(key + "_" + name(baseState)));
            }
            MIAStyler.bindStyle(context, target, rules.optJSONObject(key + "_" + name(state)));
        }
    }

    private static boolean isStateGroup(String key) {
        for (MIAUIKitViewState state : MIAUIKitViewState.values()) {
            if (key.endsWith("_" + name(state))) return true;
        }
        return false;
    }

    private static String name(MIAUIKitViewState state) {
        return state.toString().toLowerCase();
    }
}
