package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A context parameter that must be present; its absence is logged. */
class RequiredKeyCondition extends PropertySource {
    RequiredKeyCondition(String name, ApptimizeConfig session) {
        super(name);
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put(Condition.strings[12], name);
    }

    @Override
    void onValueMissing() {
        Logger.warn(Condition.LOG_TAG, name);
    }
}
