package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Where a condition takes the value it tests. */
abstract class ConditionSource {
    abstract void writeTo(JSONObject json) throws JSONException;

    abstract Object getValue(Context2 context);

    // Values shaped like dotted version numbers are compared part by part
    boolean comparesAsVersion(Context2 context) {
        Object value = getValue(context);
        return value instanceof String && ((String) value).matches("\\d+(\\.\\d+)+");
    }

    void onValueMissing() {
    }
}
