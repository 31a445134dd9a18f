/*
 * Wraps each applied change as its raw JSON object and converts between record lists and JSON
 * arrays. flatten walks every record down to its scalar leaves, making one KeyedModel per leaf
 * keyed by the nearest property name. Equality and hashing use the JSON text, so two records match
 * only when their serialized forms are identical, key order included.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One change a config applies (a view property change, for instance), kept as its JSON. */
class ExperimentRecord {
    static int mode;
    private final JSONObject json;

    ExperimentRecord(JSONObject json) {
        this.json = json;
    }

    JSONObject toJson() {
        return json;
    }

    static List<ExperimentRecord> fromJsonArray(JSONArray array) throws JSONException {
        List<ExperimentRecord> list = new ArrayList<>();
        // Every element must be an object; a non-object element throws JSONException and no list
        // is returned.
        for (int i = 0; i < array.length(); i++) {
            list.add(new ExperimentRecord(array.getJSONObject(i)));
        }
        return list;
    }

    static JSONArray toJsonArray(List<ExperimentRecord> records) {
        return toJson(records);
    }

    /** Records, or plain maps, as a JSON array. */
    static JSONArray toJson(List<?> items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            // A record contributes its own JSON object, not a copy; a map is wrapped in a new
            // JSONObject, and anything else is put as it is.
            array.put(item instanceof ExperimentRecord ? ((ExperimentRecord) item).json : item instanceof Map ? new JSONObject((Map<?, ?>) item) : item);
        }
        return array;
    }

    /** Every key/value leaf of the records, nested objects and arrays walked through. */
    static List<BaseJsonModel> flatten(List<ExperimentRecord> records) {
        List<BaseJsonModel> models = new ArrayList<>();
        for (ExperimentRecord record : records) {
            flatten(record.json, models);
        }
        return models;
    }

    private static void flatten(JSONObject json, List<BaseJsonModel> models) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            // Example: {"a":{"b":1},"c":[2,{"d":3}]} yields the leaves (b,1), (c,2) and (d,3), in
            // whatever order keys() gives. A nested object loses its own key, while scalars in an
            // array keep the array's key.
            if (value instanceof JSONObject) {
                flatten((JSONObject) value, models);
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    Object element = array.opt(i);
                    if (element instanceof JSONObject) {
                        flatten((JSONObject) element, models);
                    } else {
                        models.add(new KeyedModel(key, element));
                    }
                }
            } else {
                // JSON null values arrive as JSONObject.NULL and are kept as leaves like any
                // scalar.
                models.add(new KeyedModel(key, value));
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ExperimentRecord && json.toString().equals(((ExperimentRecord) obj).json.toString());
    }

    @Override
    public int hashCode() {
        return json.toString().hashCode();
    }
}
