/*
 * Wraps a format-3 config document. The constructor reads its names list and its variants, keeping
 * the variants keyed by name in document order, and holds the raw JSON for everything else.
 * Version and timestamp are read from that JSON on each call and default to 0. toJson returns the
 * same object it was given.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A format-3 document: named variants only. */
class VariantConfig extends SerializedAction {
    private final JSONObject json;
    private final List<String> names = new ArrayList<>();
    private final Map<String, Variant> variants = new LinkedHashMap<>();

    private VariantConfig(JSONObject json, AppSession session) throws JSONException {
        this.json = json;
        // A names array is required; getJSONArray throws if it is missing.
        JSONArray nameArray = json.getJSONArray("names");
        for (int i = 0; i < nameArray.length(); i++) {
            names.add(nameArray.getString(i));
        }
        JSONArray variantArray = json.optJSONArray("variants");
        // A missing variants array leaves the map empty. A later variant with the same name
        // replaces the earlier one but keeps its first position in the map.
        for (int i = 0; variantArray != null && i < variantArray.length(); i++) {
            Variant variant = Variant.fromJson(variantArray.getJSONObject(i), session);
            variants.put(variant.getName(), variant);
        }
    }

    static VariantConfig fromJson(JSONObject json, AppSession session) throws JSONException {
        return new VariantConfig(json, session);
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public List<String> getNames() {
        return Collections.unmodifiableList(names);
    }

    @Override
    public List<ExperimentRecord> getEntries() {
        // Records are gathered into a new list on each call, variant by variant in map order.
        List<ExperimentRecord> entries = new ArrayList<>();
        for (Variant variant : variants.values()) {
            entries.addAll(variant.getRecords());
        }
        return entries;
    }

    /** The variants by variable name. */
    Map<String, Variant> getVariants() {
        return variants;
    }

    @Override
    public int getVersion() {
        return json.optInt("version");
    }

    @Override
    public int getTimestampSeconds() {
        return json.optInt("timestamp");
    }

    @Override
    protected JSONObject toJson() {
        return json;
    }
}
