package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The value of a named context parameter. */
class PropertySource extends ConditionSource {
    final String name;

    PropertySource(String name) {
        this.name = name;
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put(Condition.strings[0], name);
    }

    @Override
    Object getValue(Context2 context) {
        return context.getParameters().get(name);
    }
}
