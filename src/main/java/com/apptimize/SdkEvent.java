/*
 * A config part whose required "parameters" object is parsed into SDK defaults at construction; if
 * it is missing, JSONException is thrown.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A config part that sets SDK parameters. */
class SdkEvent extends ConfigPart {
    private final Defaults parameters;

    SdkEvent(JSONObject json, ApptimizeConfig config) throws JSONException {
        super(json, config);
        this.parameters = Defaults.fromJson(json.getJSONObject("parameters"));
    }

    Defaults getParameters() {
        return parameters;
    }
}
