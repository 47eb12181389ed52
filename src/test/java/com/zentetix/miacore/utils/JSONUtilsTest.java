/*
 * Tests the JSONUtils helpers. JSON arrays and objects are converted to Java lists and maps and
 * back, and elements are removed from or inserted into arrays. Value lookup is checked against an
 * array's elements, and copies are checked to be deep. The expected strings compare whole arrays,
 * so element order matters.
 */
package com.zentetix.miacore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilsTest {

    @Test
    public void objectsAndArraysConvertBothWays() throws Exception {
        JSONArray items = new JSONArray("[{\"id\":\"a\"}]");
        ArrayList<HashMap<String, Object>> list = JSONUtils.JSONArrayToArrayList(items);
        assertEquals("a", list.get(0).get("id"));
        // Converting back must give the same JSON text, so keys and values survive the round trip
        // through both list kinds.
        assertEquals(items.toString(), JSONUtils.ArrayListToJSONArray(list).toString());
        assertEquals(items.toString(),
                JSONUtils.LinkedArrayListToJSONArray(JSONUtils.JSONArrayToLinkedArrayList(items)).toString());
        assertEquals(0, JSONUtils.JSONObjectToHashMap(new JSONObject()).size());
        // A null map gives null, not an empty object.
        assertNull(JSONUtils.HashMapToJSONObject(null));
    }

    @Test
    public void elementsAreRemovedAndInserted() throws Exception {
        JSONArray array = new JSONArray("[\"a\",\"b\",\"c\"]");
        assertEquals("[\"a\",\"c\"]", JSONUtils.removeFromJSONArray(array, 1).toString());
        // The array still holds "b" here, so the removal above returned a new array and left the
        // argument unchanged.
        assertEquals("[\"a\",\"x\",\"b\",\"c\"]", JSONUtils.insertIntoJSONArrayAt(1, array, "x").toString());
        // An index equal to the length appends at the end.
        assertEquals("[\"a\",\"b\",\"c\",\"x\"]", JSONUtils.insertIntoJSONArrayAt(3, array, "x").toString());
        // An index past the end returns the same array instance, with nothing added.
        assertSame(array, JSONUtils.insertIntoJSONArrayAt(4, array, "x"));
        // None of the calls above changed the array that was passed in.
        assertEquals(3, array.length());
    }

    @Test
    public void containsComparesValuesAndCopiesAreDeep() throws Exception {
        JSONArray array = new JSONArray("[\"a\",{\"b\":1}]");
        assertTrue(JSONUtils.JSONArrayContains(array, "a"));
        // "b" is only a key inside an element, so it does not count. Only whole element values are
        // matched.
        assertFalse(JSONUtils.JSONArrayContains(array, "b"));

        JSONObject original = new JSONObject("{\"user\":{\"name\":\"Ann\"}}");
        JSONObject copy = JSONUtils.copyJSONObject(original);
        // Changing a nested object in the copy must leave the original's nested object as it was.
        copy.getJSONObject("user").put("name", "Bob");
        assertEquals("Ann", original.getJSONObject("user").getString("name"));
    }
}
