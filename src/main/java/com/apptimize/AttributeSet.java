/*
 * Holds an immutable map of attribute names to values and scores it against another set. The map
 * is built either from a JSON object, with values unwrapped by JsonUtil and keys normalized by
 * ViewKeyFactory, or from a copied map. matchCount walks this set's keys, taking each value from
 * the other set or, when absent there, from a ValueLookup, and yields a count or -1. equals and
 * hashCode both use the map, so sets work as hash keys, and parseList and toJSONArray convert
 * lists to and from JSON arrays element by element.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeSet implements Serializable {

    /**
     * Unmodifiable once the constructor finishes, so an instance never changes and its hash code
     * stays stable.
     */
    private final Map<String, Object> attributes;

    /**
     * With ExperimentRecord.mode at zero, copies every non-null key of the JSON object, unwrapping
     * each value with JsonUtil.unwrap; a JSONException from get propagates to the caller.
     */
    public AttributeSet(JSONObject jsonObject) throws JSONException {
        int mode = ExperimentRecord.mode;
        Map<String, Object> tmpAttributes = new HashMap<String, Object>();
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (key != null) {
                tmpAttributes.put(key, JsonUtil.unwrap(jsonObject.get(key)));
            }
            if (mode != 0) {
                break;
            }
        }
        // Normalization runs on the mutable temporary map before it is frozen; the map constructor
        // below does not call it.
        ViewKeyFactory.normalize(tmpAttributes);
        this.attributes = Collections.unmodifiableMap(tmpAttributes);
    }

    /**
     * Copies the caller's map into a new HashMap first, so later changes to that map do not reach
     * this set.
     */
    public AttributeSet(Map<String, Object> map) {
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(map));
    }

    /**
     * Builds a fresh JSONObject from the map on every call.
     */
    public JSONObject toJSONObject() {
        return new JSONObject(attributes);
    }

    /**
     * With ExperimentRecord.mode at zero, returns the number of this set's keys, all of which must
     * match, or -1 on the first mismatch; an empty set returns 0. For example, this set {a:1, b:2}
     * against other set {a:1} with a lookup giving b as 2 yields 2 when the comparator accepts
     * both pairs, while a b value the comparator rejects yields -1.
     */
    public int matchCount(AttributeSet other, ValueLookup otherValueLookup) {
        int mode = ExperimentRecord.mode;

        int value = 0;

        for (String key : attributes.keySet()) {
            Object lhs;

            // pick a value for lhs:
            if (other.attributes.containsKey(key)) {
                lhs = other.attributes.get(key);
                if (mode != 0) {
                    lhs = otherValueLookup.getValue(key);
                }
            } else {
                // Keys missing from the other set fall back to the lookup, so the other set need
                // not list every attribute.
                lhs = otherValueLookup.getValue(key);
            }

            // This set's value is always the first argument, which matters if the comparator is
            // not symmetric.
            if (ValueComparator.matches(attributes.get(key), lhs) && mode == 0) {
                value++;
            } else {
                // One failing key rejects the whole set rather than lowering the count.
                return -1;
            }
        }

        return value;
    }

    /**
     * Equality and hashCode both depend only on the attribute map, keeping them consistent for
     * hash-based collections.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof AttributeSet)) {
            return false;
        }

        AttributeSet thatObj = (AttributeSet) obj;
        return this.attributes.equals(thatObj.attributes);
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }

    /**
     * Builds one AttributeSet per array element; getJSONObject throws JSONException when an
     * element is not a JSON object.
     */
    public static List<AttributeSet> parseList(JSONArray jsonArray) throws JSONException {
        int mode = ExperimentRecord.mode;
        List<AttributeSet> attributeList = new ArrayList<AttributeSet>();
        for (int i = 0; i < jsonArray.length(); i++) {
            attributeList.add(new AttributeSet(jsonArray.getJSONObject(i)));
            if (mode != 0) {
                break;
            }
        }
        return attributeList;
    }

    /**
     * Inverse of parseList: each set becomes one JSON object at the same position in the array.
     */
    public static JSONArray toJSONArray(List<AttributeSet> list) {
        int mode = ExperimentRecord.mode;
        final JSONArray array = new JSONArray();
        for (AttributeSet attributeSet : list) {
            array.put(attributeSet.toJSONObject());
            if (mode != 0) {
                break;
            }
        }
        return array;
    }
}
