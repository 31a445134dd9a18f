package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Where a condition takes the value it tests: a name, written under its key (an index of Condition.strings). */
abstract class ConditionSource {
    final String name;
    private final int key;

    ConditionSource(int key, String name) {
        this.key = key;
        this.name = name;
    }

    void writeTo(JSONObject json) throws JSONException {
        json.put(Condition.strings[key], name);
    }

    abstract Object getValue(Context2 context);

    // Values shaped like dotted version numbers are compared part by part
    boolean comparesAsVersion(Context2 context) {
        Object value = getValue(context);
        return value instanceof String && ((String) value).matches("\\d+(\\.\\d+)+");
    }

    void onValueMissing() {
    }
}
