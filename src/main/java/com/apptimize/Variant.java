/*
 * Holds one variable variant parsed from config JSON and writes its plain fields back out.
 * fromJson picks the subclass by which key is present, checked in the order method, codeBlockPath,
 * resources, and falls back to a plain Variant. The records list is never null, so getRecords
 * callers can iterate it directly.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A variable's variant: its type, value (or use of the local default) and the records it applies. */
class Variant extends ExperimentKey {
    private final String name;
    private final String type;
    private final boolean useLocalValue;
    private final Object value;
    private final List<ExperimentRecord> records;

    Variant(String name, String type, boolean useLocalValue, Object value, List<ExperimentRecord> records) {
        this.name = name;
        this.type = type;
        this.useLocalValue = useLocalValue;
        this.value = value;
        // A missing records array becomes an empty list, which toJson also uses to leave the
        // records key out.
        this.records = records != null ? records : Collections.<ExperimentRecord>emptyList();
    }

    static Variant fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        JSONArray array = json.optJSONArray("records");
        List<ExperimentRecord> records = array == null ? null : ExperimentRecord.fromJsonArray(array);
        String name = json.getString("name");
        // Order matters: an object carrying both method and codeBlockPath becomes a MethodVariant.
        if (json.has("method")) {
            return new MethodVariant(name, json.getString("method"), json.optBoolean("useLocalValue"), json.opt("value"), records);
        }
        if (json.has("codeBlockPath")) {
            return new CodeBlockVariant(name, json.optString("type", null), json.optBoolean("useLocalValue"),
                    json.opt("value"), records, json.getString("codeBlockPath"));
        }
        if (json.has("resources")) {
            return ResourceVariant.fromJson(json, records);
        }
        return new Variant(name, json.optString("type", null), json.optBoolean("useLocalValue"), json.opt("value"), records);
    }

    JSONObject toJson() {
        try {
            // putOpt skips a null type or value, so those come back as absent keys rather than
            // JSON null.
            JSONObject json = new JSONObject().put("name", name).putOpt("type", type).put("useLocalValue", useLocalValue).putOpt("value", value);
            return records.isEmpty() ? json : json.put("records", ExperimentRecord.toJsonArray(records));
        } catch (JSONException e) {
            // The checked exception is wrapped so that callers of toJson need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    String getName() {
        return name;
    }

    String getType() {
        return type;
    }

    boolean useLocalValue() {
        return useLocalValue;
    }

    Object getValue() {
        return value;
    }

    String getStoreId() {
        return null;
    }

    List<ExperimentRecord> getRecords() {
        return records;
    }
}
