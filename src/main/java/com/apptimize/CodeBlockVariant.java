package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Variant of a variable that belongs to a code block, with the code block's path. */
class CodeBlockVariant extends Variant {
    private final String path;

    CodeBlockVariant(String name, String type, boolean useLocalValue, Object value, List<ExperimentRecord> records, String path) {
        super(name, type, useLocalValue, value, records);
        this.path = path;
    }

    String getPath() {
        return path;
    }

    @Override
    JSONObject toJson() {
        try {
            return super.toJson().put("codeBlockPath", path);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
