/*
 * Parses a group's JSON once into an id, a name, conditions, variants and a meta map, and keeps
 * the raw JSON so that toJson returns it unchanged and the instant-update, winner and count
 * accessors read it directly. As a visitable node it offers its variants as children, so a walker
 * reaches each variant after the group's own callback. Its conditions and metric id feed targeting
 * checks such as FlagRule and FlagRule2.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A named group of variants with its targeting conditions; it may carry an instant update or a winner. */
class ExperimentGroup implements ConditionalItem, Item {
    private final JSONObject json;
    private final Long id;
    private final String name;
    private final List<Condition> conditions;
    private final List<Variant> variants = new ArrayList<>();
    private final Map<String, Object> meta = new HashMap<>();

    private ExperimentGroup(JSONObject json, ApptimizeConfig config) throws JSONException {
        this.json = json;
        // A missing id and a JSON-null id both give null rather than 0, and getMetricId returns
        // that null.
        this.id = json.isNull("id") ? null : Long.valueOf(json.getLong("id"));
        this.name = json.optString("name", null);
        this.conditions = ConfigPart.conditions(json, "conditions", config);
        JSONArray array = json.optJSONArray("variants");
        // A missing variants array leaves the list empty; an element that is not an object throws
        // JSONException and fails the whole parse.
        for (int i = 0; array != null && i < array.length(); i++) {
            variants.add(Variant.fromJson(array.getJSONObject(i), config));
        }
        JSONObject metaJson = json.optJSONObject("meta");
        // A missing meta object leaves meta empty; values are stored as org.json holds them, so
        // nested objects stay JSONObject.
        for (Iterator<String> keys = metaJson == null ? null : metaJson.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            meta.put(key, metaJson.get(key));
        }
    }

    static ExperimentGroup fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        return new ExperimentGroup(json, config);
    }

    JSONObject toJson() {
        return json;
    }

    String getName() {
        return name;
    }

    List<VariantBase> getVariantList() {
        return new ArrayList<VariantBase>(variants);
    }

    /**
     * has() counts a key that is present even with a JSON-null value, so this can be true while
     * the value getter returns JSONObject.NULL.
     */
    boolean isInstantUpdate() {
        return json.has("instantUpdateValue");
    }

    Object getInstantUpdateValue() {
        return json.opt("instantUpdateValue");
    }

    boolean isWinner() {
        return json.has("winnerValue");
    }

    Object getWinnerValue() {
        return json.opt("winnerValue");
    }

    /**
     * A missing or non-numeric count gives 0.
     */
    int getCount() {
        return json.optInt("count");
    }

    Map<String, Object> getMeta() {
        return Collections.unmodifiableMap(meta);
    }

    @Override
    public List<Condition> getConditions() {
        return conditions;
    }

    @Override
    public Long getMetricId() {
        return id;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Visitable> getAllEntries() {
        return Collections.<Visitable>unmodifiableList(variants);
    }
}
