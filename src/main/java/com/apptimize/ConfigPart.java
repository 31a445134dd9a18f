/*
 * Wraps one JSON part of a config and parses its "conditions" array once, into an unmodifiable
 * list. fromJson builds an SdkEvent when the JSON has "parameters" and a plain part otherwise. It
 * has no child entries, so a visitor sees only the part itself.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A conditional part of a config; one with parameters is an SdkEvent. */
class ConfigPart implements ConditionalItem {
    final JSONObject json;
    private final List<Condition> conditions;

    ConfigPart(JSONObject json, ApptimizeConfig config) throws JSONException {
        this.json = json;
        // A malformed condition throws JSONException out of the constructor.
        this.conditions = conditions(json, "conditions", config);
    }

    static ConfigPart fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        return json.has("parameters") ? new SdkEvent(json, config) : new ConfigPart(json, config);
    }

    JSONObject toJson() {
        // Returns the stored object itself, not a copy.
        return json;
    }

    @Override
    public List<Condition> getConditions() {
        return conditions;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Visitable> getAllEntries() {
        return Collections.emptyList();
    }

    static List<Condition> conditions(JSONObject json, String key, ApptimizeConfig config) throws JSONException {
        List<Condition> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        // A missing key, or one that isn't an array, gives an empty list instead of an error.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(Condition.fromJson(array.getJSONObject(i), config));
        }
        // The list is read-only for callers.
        return Collections.unmodifiableList(list);
    }
}
