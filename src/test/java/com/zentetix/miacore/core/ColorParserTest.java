/*
 * Checks ColorParser.parseColor on hex strings: six digits get full alpha, eight carry their own
 * alpha first, the leading hash is optional, and null, empty or too-short input returns 0, which
 * is fully transparent.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorParserTest {

    @Test
    public void hexColoursWithOrWithoutHashAndAlpha() {
        assertEquals(0xFF336699, ColorParser.parseColor("#336699"));
        assertEquals(0x80336699, ColorParser.parseColor("#80336699"));
        assertEquals(0xFF336699, ColorParser.parseColor("336699"));
        assertEquals(0x00000000, ColorParser.parseColor("00000000"));
    }

    @Test
    public void missingOrBadColoursAreTransparent() {
        assertEquals(0, ColorParser.parseColor(null));
        assertEquals(0, ColorParser.parseColor(""));
        assertEquals(0, ColorParser.parseColor("#12"));
    }
}
