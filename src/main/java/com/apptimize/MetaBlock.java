/*
 * Wraps the config's "meta" JSON object: fromJson reads it, writeTo puts it back unchanged, and
 * the getters read version, timestamp and a list of key/value elements built once in the
 * constructor. A missing meta block becomes an empty object, so both getters then return 0 and the
 * element list is empty.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A config's meta block: version, timestamp and other named values. */
class MetaBlock {
    private final JSONObject meta;
    private final List<Element> elements;

    private MetaBlock(JSONObject meta) {
        this.meta = meta;
        this.elements = elementsOf(meta);
    }

    static MetaBlock fromJson(JSONObject json, ApptimizeConfig config) {
        JSONObject meta = json.optJSONObject("meta");
        return new MetaBlock(meta != null ? meta : new JSONObject());
    }

    void writeTo(JSONObject json) throws JSONException {
        json.put("meta", meta);
    }

    List<Element> getElements() {
        return elements;
    }

    int getVersion() {
        // optInt gives 0 when the key is absent or its value cannot be read as a number.
        return meta.optInt("version");
    }

    int getTimestampSeconds() {
        return meta.optInt("timestamp");
    }

    static List<Element> elementsOf(JSONObject json) {
        List<Element> list = new ArrayList<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            list.add(new Element(key, json.opt(key)));
        }
        // The list is unmodifiable, so callers cannot change the elements cached for this block;
        // each Element keeps the raw value that opt returned, which may be a nested JSONObject or
        // JSONArray.
        return Collections.unmodifiableList(list);
    }
}
