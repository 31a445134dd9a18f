/*
 * Event built straight from its JSON object; the constructor is private, so fromJson is the way to
 * create one.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class Test extends Event {
    private Test(JSONObject json) throws JSONException {
        super(json);
    }

    static Test fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        return new Test(json);
    }
}
