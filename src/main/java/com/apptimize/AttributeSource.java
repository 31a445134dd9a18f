package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The value of a named attribute of the context. */
class AttributeSource extends ConditionSource {
    private final String name;

    AttributeSource(String name) {
        this.name = name;
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put(Condition.strings[5], name);
    }

    @Override
    Object getValue(Context2 context) {
        return Condition.lookupValue(name, context.getResolver());
    }
}
