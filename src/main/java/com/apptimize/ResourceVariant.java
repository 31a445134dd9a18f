package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A variant that uses resource lists (named lists in a ResourceStore); the document gives each list's download URL. */
class ResourceVariant extends Variant {
    private final String storeId;
    private final Map<String, String> urls;

    ResourceVariant(String name, String type, boolean useLocalValue, Object value, List<ExperimentRecord> records,
            String storeId, Map<String, String> urls) {
        super(name, type, useLocalValue, value, records);
        this.storeId = storeId;
        this.urls = urls;
    }

    /** A variant with "resources" (list name to URL) and an optional "storeId". */
    static ResourceVariant fromJson(JSONObject json, List<ExperimentRecord> records) throws JSONException {
        JSONObject lists = json.getJSONObject("resources");
        Map<String, String> urls = new HashMap<>();
        for (Iterator<String> names = lists.keys(); names.hasNext(); ) {
            String name = names.next();
            urls.put(name, lists.getString(name));
        }
        return new ResourceVariant(json.getString("name"), json.optString("type", null), json.optBoolean("useLocalValue"),
                json.opt("value"), records, json.optString("storeId", null), urls);
    }

    @Override
    JSONObject toJson() {
        try {
            return super.toJson().putOpt("storeId", storeId).put("resources", new JSONObject(urls));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    String getStoreId() {
        return storeId;
    }

    List<String> getResources() {
        return new ArrayList<>(urls.keySet());
    }

    /** Puts the lists into the store with this variant's id under root (root itself when it has none). */
    void addTo(ResourceStore root) {
        ResourceStore store = storeId == null ? root : root.stores.computeIfAbsent(storeId, id -> new ResourceStore());
        store.urls.putAll(urls);
    }
}
