package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A URL template of the context's config, by key. */
class KeySource extends ConditionSource {
    final String key;

    KeySource(String key) {
        this.key = key;
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put(Condition.strings[2], key);
    }

    @Override
    Object getValue(Context2 context) {
        return context.getConfig() == null ? null : context.getConfig().getUrlTemplates().get(key);
    }
}
