/*
 * Converts recursively in both directions. unwrap and wrap dispatch on a value's type and call the
 * container converters, which call them again for each element, so nesting of any depth is
 * handled. valuesEqual unwraps both sides first, then compares.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Converts between org.json values and plain maps/lists, and compares such values. */
final class JsonUtil {
    private JsonUtil() {
    }

    static Map<Object, Object> toMap(JSONObject json) throws JSONException {
        // LinkedHashMap keeps the entries in the order json.keys() yields them.
        Map<Object, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, unwrap(json.get(key)));
        }
        return map;
    }

    static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrap(array.get(i)));
        }
        return list;
    }

    /** JSON null becomes null, objects and arrays become maps and lists. */
    static Object unwrap(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        return value instanceof JSONArray ? toList((JSONArray) value) : value;
    }

    static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys go through String.valueOf, so a null key becomes "null", and keys 1 and "1"
            // land on the same JSON key, with the later entry winning.
            json.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
        }
        return json;
    }

    static JSONArray toJsonArray(List<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            array.put(wrap(item));
        }
        return array;
    }

    private static Object wrap(Object value) throws JSONException {
        // A Java null goes back out as JSONObject.NULL, the reverse of unwrap.
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        // Other values, including arrays and collections that are not a List, are passed through
        // as they are.
        return value instanceof List ? toJsonArray((List<?>) value) : value;
    }

    /** Equal as JSON values: JSON null equals null, numbers compare by value, containers by content. */
    static boolean valuesEqual(Object a, Object b) {
        try {
            a = unwrap(a);
            b = unwrap(b);
        } catch (JSONException e) {
            // A value that cannot be unwrapped makes the pair unequal instead of throwing.
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers are compared as doubles, so Integer 1, Long 1L and Double 1.0 are all equal.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        // Maps and lists use their own equals, which compares elements with plain equals, so a
        // nested Integer 1 and Double 1.0 are not equal.
        return a == null ? b == null : a.equals(b);
    }
}
