/*
 * Reads each style from a JSON rule set and applies it to one view, as a MIADataProvider does for
 * a row and its tagged views. bindStyle is the only entry point: it sets background and border
 * first, then shadow, tint, text and content alignment, skipping the parts the view's type does
 * not support. The private parsers turn a rule's string into a colour, a float or pixels, and
 * return null for an absent or malformed value, so that rule is left out. Nothing is kept between
 * calls; each call works only on the view it is given.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Applies CSS-like style rules ("background-color", "border-radius", "font-size", ...) to a view.
 * Colours are hex, with or without '#'; sizes are dp, font sizes sp. Unknown keys and values that
 * do not parse are skipped.
 */
public class MIAStyler {

    /**
     * Does nothing for a null view or null rules. Keys not applied: "background-image" and
     * "shadow-offset".
     */
    public static void bindStyle(Context ctx, View view, JSONObject rules) {
        if (view == null || rules == null) return;
        // A null context falls back to the view's own, which dimension needs for display metrics.
        Context context = ctx != null ? ctx : view.getContext();

        bindBackground(context, view, rules);

        // The radius becomes the elevation in pixels, e.g. "4" at density 2.0 gives 8.
        Float shadowRadius = dimension(context, rules, "shadow-radius");
        if (shadowRadius != null) view.setElevation(shadowRadius);
        Integer shadowColor = color(rules, "shadow-color");
        // Coloured outline shadows exist only from Android P, so older devices keep the default
        // shadow colour.
        if (shadowColor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setOutlineSpotShadowColor(shadowColor);
            view.setOutlineAmbientShadowColor(shadowColor);
        }

        Integer tintColor = color(rules, "tint-color");
        if (tintColor != null && view instanceof ImageView) {
            ((ImageView) view).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        if (view instanceof TextView) {
            // The tint is handed on because a TextView uses it as its text colour when "color" is
            // absent.
            bindText((TextView) view, rules, tintColor);
        }

        // Missing keys come back as "", which matches no alignment, so gravity stays 0 and the
        // view's alignment is not touched.
        int gravity = gravity(rules.optString("content-horizontal-align"), rules.optString("content-vertical-align"));
        if (gravity != 0) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setGravity(merge(textView.getGravity(), gravity));
            } else if (view instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) view;
                linearLayout.setGravity(merge(linearLayout.getGravity(), gravity));
            }
        }
    }

    /**
     * Background colour, "linear-gradient" (colours separated by commas, top to bottom) and
     * border, drawn by one GradientDrawable that keeps the colour of the current background.
     */
    private static void bindBackground(Context context, View view, JSONObject rules) {
        Integer backgroundColor = color(rules, "background-color");
        int[] gradient = colors(rules.optString("linear-gradient"));
        Integer borderColor = color(rules, "border-color");
        Float borderWidth = dimension(context, rules, "border-width");
        Float borderRadius = dimension(context, rules, "border-radius");
        // Without any background or border key the current background is left as it is, not
        // replaced.
        if (backgroundColor == null && gradient == null && borderColor == null && borderWidth == null && borderRadius == null) return;

        Drawable current = view.getBackground();
        GradientDrawable drawable;
        if (current instanceof GradientDrawable) {
            // mutate keeps the change from reaching other views that share this drawable's state.
            drawable = (GradientDrawable) current.mutate();
        } else {
            drawable = new GradientDrawable();
            // A plain colour background is carried over, so a rule with only a border keeps the
            // old fill.
            if (current instanceof ColorDrawable) drawable.setColor(((ColorDrawable) current).getColor());
        }
        if (backgroundColor != null) drawable.setColor(backgroundColor);
        if (gradient != null) {
            drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            // The gradient is set after the solid colour, so a rule with both ends on the
            // gradient.
            drawable.setColors(gradient);
        }
        if (borderColor != null || borderWidth != null) {
            // Missing parts default to 1 px and transparent, e.g. only "border-color" draws a 1 px
            // line of that colour.
            drawable.setStroke(borderWidth != null ? Math.round(borderWidth) : 1, borderColor != null ? borderColor : Color.TRANSPARENT);
        }
        if (borderRadius != null) drawable.setCornerRadius(borderRadius);
        view.setBackground(drawable);
    }

    /**
     * "color" or else "tint-color" colours the text, "hover-title-color" the pressed text.
     */
    private static void bindText(TextView textView, JSONObject rules, Integer tintColor) {
        Integer textColor = color(rules, "color");
        if (textColor == null) textColor = tintColor;
        if (textColor != null) textView.setTextColor(textColor);

        Integer hoverColor = color(rules, "hover-title-color");
        if (hoverColor != null) {
            // Built from the colour just set, so the pressed state uses hoverColor and every other
            // state the normal colour; this must come after setTextColor above.
            textView.setTextColor(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                    new int[]{hoverColor, textView.getCurrentTextColor()}));
        }

        String fontFamily = rules.optString("font-family");
        // Typeface.create looks the family up by name; the style is always normal.
        if (fontFamily.length() > 0) textView.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));

        Float fontSize = number(rules, "font-size");
        // Not passed through dimension: the raw number is handed over as sp.
        if (fontSize != null) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    private static int gravity(String horizontal, String vertical) {
        int gravity = 0;
        // Left and right map to START and END, so they follow the layout direction.
        if (horizontal.equalsIgnoreCase("left")) gravity |= Gravity.START;
        else if (horizontal.equalsIgnoreCase("center")) gravity |= Gravity.CENTER_HORIZONTAL;
        else if (horizontal.equalsIgnoreCase("right")) gravity |= Gravity.END;
        if (vertical.equalsIgnoreCase("top")) gravity |= Gravity.TOP;
        else if (vertical.equalsIgnoreCase("center")) gravity |= Gravity.CENTER_VERTICAL;
        else if (vertical.equalsIgnoreCase("bottom")) gravity |= Gravity.BOTTOM;
        return gravity;
    }

    /**
     * Replaces only the axes that the new gravity sets.
     */
    private static int merge(int current, int gravity) {
        // Example: current CENTER with "left" only clears the horizontal bits and keeps
        // CENTER_VERTICAL, giving START|CENTER_VERTICAL.
        if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) != 0) current &= ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) != 0) current &= ~Gravity.VERTICAL_GRAVITY_MASK;
        return current | gravity;
    }

    private static Integer color(JSONObject rules, String key) {
        return color(rules.optString(key));
    }

    private static Integer color(String value) {
        value = value.trim();
        if (value.length() == 0) return null;
        try {
            // "ff0000" and "#ff0000" both parse; a value that is not hex throws and gives null.
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Two or more colours, or null.
     */
    private static int[] colors(String value) {
        String[] parts = value.split(",");
        // Fewer than two parts, including an empty rule, means no gradient.
        if (parts.length < 2) return null;
        int[] colors = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            Integer color = color(parts[i]);
            // One bad colour discards the whole gradient rather than drawing it with a gap.
            if (color == null) return null;
            colors[i] = color;
        }
        return colors;
    }

    private static Float number(JSONObject rules, String key) {
        try {
            // A missing key yields "", which fails to parse, so absence and garbage both give
            // null.
            return Float.parseFloat(rules.optString(key).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Float dimension(Context context, JSONObject rules, String key) {
        Float value = number(rules, key);
        // The number is taken as dp and turned into pixels, e.g. "2" at density 3.0 gives 6.
        return value == null ? null : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
