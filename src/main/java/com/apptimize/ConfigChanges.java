/*
 * Declares a config store that sets or removes single JSON values by key and applies batches of
 * Build2 or JSONObject changes.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface ConfigChanges extends ConfigBase {
    void setValue(final String key, final String json);
    void removeValue(final String key);

    void applyChanges(final List<Build2> diff);
    void applyJson(final List<JSONObject> diff);
}
