package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ConstantSource extends ConditionSource {
    private final String value;

    ConstantSource(String value) {
        this.value = value;
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put(Condition.strings[3], value);
    }

    @Override
    Object getValue(Context2 context) {
        return value;
    }
}
