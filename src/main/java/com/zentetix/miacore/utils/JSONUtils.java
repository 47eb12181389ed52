/*
 * Converts between org.json values and Java collections, including Gson's LinkedTreeMap, which
 * keeps keys in insertion order. Each converter maps null input to null and empty input to a new
 * empty container. Only the top level is copied, so nested JSONObject or JSONArray values pass
 * through unchanged. Array edits build a new JSONArray rather than changing the given one.
 */
package com.zentetix.miacore.utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON utils
 */

public class JSONUtils {

    /**
     * Copies every element except the one at index, so removing 1 from [a,b,c] gives [a,c]. An
     * index outside 0..length-1 matches nothing, so the result is a full copy.
     */
    public static JSONArray removeFromJSONArray (JSONArray currentJSONArray, int index){
        JSONArray newJSON;
        if (currentJSONArray == null) {
            newJSON = null;
        } else {
            newJSON = new JSONArray();
            for (int i = 0, l = currentJSONArray.length(); i < l; i++) {
                if (i != index){
                    newJSON.put(currentJSONArray.opt(i));
                }
            }
        }
        return newJSON;
    }

    public static HashMap<String, Object> JSONObjectToHashMap (JSONObject json) {
        HashMap<String, Object> obj;
        if (json == null) {
            obj = null;
        } else if (json.length() == 0) {
            obj = new HashMap<>();
        } else {
            obj = new HashMap<>();
            for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                // Values are stored as opt returns them, so nested objects, arrays and
                // JSONObject.NULL stay org.json types in the map.
                Object val = json.opt(key);
                obj.put(key, val);
            }
        }
        return obj;
    }

    /**
     * Same as JSONObjectToHashMap, but the map keeps the order in which json.keys() yields the
     * keys.
     */
    public static LinkedTreeMap<String, Object> JSONObjectToLinkedTreeMap (JSONObject json) {
        LinkedTreeMap<String, Object> obj;
        if (json == null) {
            obj = null;
        } else if (json.length() == 0) {
            obj = new LinkedTreeMap<>();
        } else {
            obj = new LinkedTreeMap<>();
            for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                Object val = json.opt(key);
                obj.put(key, val);
            }
        }
        return obj;
    }

    public static JSONObject HashMapToJSONObject (HashMap<String, Object> list) {
        JSONObject obj;
        if (list == null) {
            obj = null;
        } else if (list.size() == 0) {
            obj = new JSONObject();
        } else {
            obj = new JSONObject();
            for (Map.Entry<String, Object> entry : list.entrySet()) {
                try {
                    // A value org.json rejects, such as a NaN double, throws JSONException. That
                    // entry is printed and left out, while the others are still copied.
                    obj.put(entry.getKey(), entry.getValue());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        return obj;
    }

    /**
     * Same as HashMapToJSONObject, for maps whose values are all strings.
     */
    public static JSONObject HashMapToJSONObject_StringValued (HashMap<String, String> list) {
        JSONObject obj;
        if (list == null) {
            obj = null;
        } else if (list.size() == 0) {
            obj = new JSONObject();
        } else {
            obj = new JSONObject();
            for (Map.Entry<String, String> entry : list.entrySet()) {
                try {
                    obj.put(entry.getKey(), entry.getValue());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        return obj;
    }

    public static JSONObject LinkedTreeMapToJSONObject (LinkedTreeMap<String, Object> list) {
        JSONObject obj;
        if (list == null) {
            obj = null;
        } else if (list.size() == 0) {
            obj = new JSONObject();
        } else {
            obj = new JSONObject();
            for (Map.Entry<String, Object> entry : list.entrySet()) {
                try {
                    obj.put(entry.getKey(), entry.getValue());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        return obj;
    }

    public static JSONArray ArrayListToJSONArray (ArrayList<HashMap<String, Object>> list) {
        JSONArray array;
        if (list == null) {
            array = null;
        } else if (list.size() == 0) {
            array = new JSONArray();
        } else {
            array = new JSONArray();
            for (HashMap<String, Object> map : list){
                try {
                    // Each map becomes one JSONObject. A null map comes back as null from
                    // HashMapToJSONObject and is put into the array as is.
                    array.put(JSONUtils.HashMapToJSONObject(map));
                } catch (Exception je) {
                    je.printStackTrace();
                }
            }
        }
        return array;
    }

    public static ArrayList<HashMap<String, Object>> JSONArrayToArrayList (JSONArray array){
        ArrayList<HashMap<String, Object>> list;
        if (array == null) {
            list = null;
        } else if (array.length() == 0) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for elements that are not objects, and the converter
                // passes that null on. The list keeps the array's length: [{"a":1}, 5] gives
                // [{a=1}, null].
                HashMap<String, Object> map = JSONUtils.JSONObjectToHashMap(array.optJSONObject(i));
                list.add(map);
            }
        }
        return list;
    }

    public static ArrayList<LinkedTreeMap<String, Object>> JSONArrayToLinkedArrayList (JSONArray array){
        ArrayList<LinkedTreeMap<String, Object>> list;
        if (array == null) {
            list = null;
        } else if (array.length() == 0) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Same null handling as JSONArrayToArrayList: non-object elements become null
                // entries.
                LinkedTreeMap<String, Object> map = JSONUtils.JSONObjectToLinkedTreeMap(array.optJSONObject(i));
                list.add(map);
            }
        }
        return list;
    }

    public static JSONArray LinkedArrayListToJSONArray (ArrayList<LinkedTreeMap<String, Object>> list) {
        JSONArray array;
        if (list == null) {
            array = null;
        } else if (list.size() == 0) {
            array = new JSONArray();
        } else {
            array = new JSONArray();
            for (LinkedTreeMap<String, Object> map : list){
                try {
                    array.put(JSONUtils.LinkedTreeMapToJSONObject(map));
                } catch (Exception je) {
                    je.printStackTrace();
                }
            }
        }
        return array;
    }

    /**
     * Matches by identity first, then by object.equals. For a null object only the identity test
     * runs. Boxed numbers compare with their own equals, so Integer 1 does not match Long 1.
     */
    public static boolean JSONArrayContains (JSONArray array, Object object) {
        boolean contains = false;
        if (array != null) {
            for (int i = 0; i < array.length(); i++){
                if (array.opt(i) == object || (object != null && object.equals(array.opt(i)))){
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Copies by writing the object to text and parsing it back, which also copies nested objects
     * and arrays. Returns null for null input or when parsing fails.
     */
    public static JSONObject copyJSONObject (JSONObject object){
        JSONObject newObject = null;
        if (object != null) {
            try {
                newObject = new JSONObject(object.toString());
            } catch (JSONException e) {
            }
        }
        return newObject;
    }

    /**
     * Returns a new array with object at index and later elements shifted right; index 1 into
     * [a,b] gives [a,x,b], and index equal to length appends. An index below 0 or above length
     * returns the same array instance, not a copy.
     */
    public static JSONArray insertIntoJSONArrayAt (int index, JSONArray array, Object object) {
        JSONArray newArray;
        if (array == null){ // no valid array
            newArray = null;
        } else if ((index < 0) || (index > array.length())) {
            newArray = array;
        } else {
            newArray = new JSONArray();
            for (int i = 0; i < index; i++){
                newArray.put(array.opt(i));
            }
            newArray.put(object); // insert element
            for (int i = index; i < array.length(); i++){
                 newArray.put(array.opt(i));
            }
        }
        return newArray;
    }

}
