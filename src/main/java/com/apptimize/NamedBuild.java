/*
 * Flattens a builder into an ordered map of fields, with context values first, then the shared
 * timing, limit and attribute fields, then the name. toString serializes that map as one JSON
 * object. common accepts any AbstractBuilder, so it does not depend on NamedBuilder.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** An entry built by a NamedBuilder; its text form (JSON) is what gets stored. */
class NamedBuild extends Build2 {
    final Map<String, Object> fields;

    NamedBuild(NamedBuilder<?> builder) {
        fields = common(builder);
        fields.put("name", builder.name);
    }

    static Map<String, Object> common(AbstractBuilder<?, ?> builder) {
        Map<String, Object> fields = new LinkedHashMap<>();
        if (builder.getContext() != null) {
            // Context values go in first, so a context key with the same name as a later field,
            // such as "label", is overwritten by the builder's own value.
            fields.putAll(builder.getContext().values);
        }
        fields.put("label", builder.label);
        fields.put("startTime", builder.startTime);
        fields.put("endTime", builder.endTime);
        fields.put("duration", builder.getDuration());
        fields.put("timestamp", builder.getTimestamp());
        fields.put("limit", builder.limit);
        if (builder.getAttributes() != null) {
            // The attributes key is left out entirely when there are no attributes, rather than
            // stored as null.
            fields.put("attributes", new JSONObject(builder.getAttributes()));
        }
        return fields;
    }

    @Override
    public String toString() {
        return new JSONObject(fields).toString();
    }
}
