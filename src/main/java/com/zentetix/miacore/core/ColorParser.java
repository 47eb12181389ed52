package com.zentetix.miacore.core;

import android.graphics.Color;

/**
 * Turns the colour strings of the settings and style rules into colour ints.
 */
public class ColorParser {

    /**
     * The colour of "#RRGGBB" or "#AARRGGBB", with or without the '#' (e.g. "00000000"), or of a
     * colour name such as "red"; transparent (0) when the text is null, empty or no colour.
     */
    public static int parseColor(String color) {
        if (color == null) return Color.TRANSPARENT;
        String text = color.trim();
        if (text.matches("[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}")) {
            text = "#" + text;
        }
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return Color.TRANSPARENT;
        }
    }
}
