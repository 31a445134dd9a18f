package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The JSON side of a binding: the class of its values and how a named value is written. */
class JsonAttribute<S> {
    static final JsonAttribute<Boolean> BOOLEAN = new JsonAttribute<Boolean>(Boolean.class);
    // The keys are hidden strings in the SDK (blank here), the same ones ViewNode reads back.
    static final String NAME_KEY = "", VALUE_KEY = "";
    private final Class<S> valueClass;

    JsonAttribute(Class<S> valueClass) {
        this.valueClass = valueClass;
    }

    public Class<S> getValueClass() {
        return valueClass;
    }

    public JSONObject toJson(String name, S value) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME_KEY, name);
        json.put(VALUE_KEY, value);
        return json;
    }

    @Override
    public String toString() {
        return valueClass.getSimpleName();
    }
}
