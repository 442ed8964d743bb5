/*
 * Converts between org.json trees and plain Java collections. Unwrapping turns JSONObject into
 * HashMap and JSONArray into ArrayList recursively, and JSONObject.NULL into Java null. Wrapping
 * rebuilds JSONObjects and JSONArrays from Maps and Iterables.
 */
package com.taldarel.mcpeaddons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static Object unwrapJsonValue(Object value) throws JSONException {
        // The JSONObject.NULL sentinel becomes Java null, so the resulting maps and lists may hold
        // null values.
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            value = jsonObjectToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            value = jsonArrayToList((JSONArray) value);
        }

        return value;
    }

    /**
     * Maps become JSONObjects with keys converted by toString(), recursively. Iterables become
     * JSONArrays of wrapped elements, and any other value is returned unchanged.
     */
    public static Object wrapJsonValue(Object value) throws JSONException {
        if (value instanceof Map<?, ?>) {
            Map<?, ?> values = (Map<?, ?>) value;
            value = new JSONObject();
            Iterator<?> i = values.keySet().iterator();

            while (i.hasNext()) {
                Object key = i.next();
                // The recursion means nested Maps and Lists at any depth are converted too.
                Object wrapped = wrapJsonValue(values.get(key));
                ((JSONObject) value).put(key.toString(), wrapped);
            }
        } else if (value instanceof Iterable<?>) {
            Iterable<?> values = (Iterable<?>) value;
            value = new JSONArray();
            Iterator<?> i = values.iterator();

            while (i.hasNext()) {
                ((JSONArray) value).put(wrapJsonValue(i.next()));
            }
        }

        return value;
    }

    public static List jsonArrayToList(JSONArray json) throws JSONException {
        List<Object> content = new ArrayList<>();

        // Element order is preserved, and each element is unwrapped recursively.
        for (int i = 0; i < json.length(); i++) {
            content.add(unwrapJsonValue(json.get(i)));
        }

        return content;
    }

    /**
     * Keys go into a HashMap, so the key order of the source JSON is not preserved.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject json) throws JSONException {
        Map<String, Object> content = new HashMap<>();
        @SuppressWarnings("unchecked")
        Iterator<String> i = json.keys();

        while (i.hasNext()) {
            String key = i.next();
            content.put(key, unwrapJsonValue(json.get(key)));
        }

        return content;
    }
}
