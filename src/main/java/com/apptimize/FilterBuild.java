/*
 * Builds a field map from a FilterBuilder's common fields plus its max count, ids and rules, and
 * serializes that map as JSON text.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** An entry built by a FilterBuilder; its text form (JSON) is what gets stored. */
class FilterBuild extends Build2 {
    final Map<String, Object> fields;

    FilterBuild(FilterBuilder<?> builder) {
        fields = NamedBuild.common(builder);
        fields.put("maxCount", builder.maxCount);
        // Null ids or null rules leave their key out, and each rule is stored as its toString
        // text.
        if (builder.ids != null) {
            fields.put("ids", new JSONArray(builder.ids));
        }
        if (builder.rules != null) {
            JSONArray rules = new JSONArray();
            for (Rule rule : builder.rules) {
                rules.put(rule.toString());
            }
            fields.put("rules", rules);
        }
    }

    @Override
    public String toString() {
        return new JSONObject(fields).toString();
    }
}
