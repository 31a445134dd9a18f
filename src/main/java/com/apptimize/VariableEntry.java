package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One dynamic variable sent to the editor: its name, type and default value. */
class VariableEntry extends JSONObject {
    final ApptimizeRuntime runtime;

    VariableEntry(ApptimizeRuntime runtime, ApptimizeVar variable, String name, Object value) throws JSONException {
        this.runtime = runtime;
        put("name", name);
        put("type", VariableHelper.getType(variable));
        put("value", JSONObject.wrap(value));
    }
}
