/*
 * Turns a config's "settings" object into ready-to-use parts: element lists, two condition lists,
 * session parameters and records gated by conditions. The raw JSON is kept so writeTo can put it
 * back unchanged. fromJson substitutes an empty object when "settings" is absent, so a config
 * without one still yields parsed defaults instead of failing.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A config's settings block: its targeting conditions, session parameters and conditional records. */
class SettingsBlock {
    private final JSONObject settings;
    private final List<Element> elements;
    private final List<Condition> conditions;
    private final List<Condition> extraConditions;
    private final Defaults sessionConfig;
    private final List<ConditionalRecord> conditionalRecords = new ArrayList<>();

    private SettingsBlock(JSONObject settings, ApptimizeConfig config) throws JSONException {
        this.settings = settings;
        this.elements = MetaBlock.elementsOf(settings);
        this.conditions = ConfigPart.conditions(settings, "conditions", config);
        this.extraConditions = ConfigPart.conditions(settings, "extraConditions", config);
        JSONObject session = settings.optJSONObject("session");
        // A missing "session" object falls back to the shared Defaults.DEFAULT rather than being
        // parsed.
        this.sessionConfig = session != null ? Defaults.fromJson(session) : Defaults.DEFAULT;
        JSONArray records = settings.optJSONArray("conditionalRecords");
        // The null test sits in the loop condition, so an absent "conditionalRecords" array leaves
        // the list empty.
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject item = records.getJSONObject(i);
            // The record is wrapped in a one-item array because fromJsonArray reads arrays, and
            // get(0) takes that single record back out. A missing "record" makes getJSONObject
            // throw, which fails the whole block.
            JSONArray record = new JSONArray().put(item.getJSONObject("record"));
            conditionalRecords.add(new ConditionalRecord(ConfigPart.conditions(item, "any", config), ConfigPart.conditions(item, "all", config),
                    ExperimentRecord.fromJsonArray(record).get(0)));
        }
    }

    static SettingsBlock fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        JSONObject settings = json.optJSONObject("settings");
        return new SettingsBlock(settings != null ? settings : new JSONObject(), config);
    }

    void writeTo(JSONObject json) throws JSONException {
        json.put("settings", settings);
    }

    List<Element> getElements() {
        return elements;
    }

    List<Condition> getConditions() {
        return conditions;
    }

    List<Condition> getExtraConditions() {
        return extraConditions;
    }

    Defaults getSessionConfig() {
        return sessionConfig;
    }

    /**
     * Callers get a read-only view of this list only; the condition and element lists are handed
     * out as they are.
     */
    List<ConditionalRecord> getConditionalRecords() {
        return Collections.unmodifiableList(conditionalRecords);
    }
}
