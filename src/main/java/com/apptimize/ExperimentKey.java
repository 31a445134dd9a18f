package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A variable's key node (Variant is the kind there is) and the helpers that make and print keys. */
abstract class ExperimentKey extends VariantBase implements ConfigItem {
    static boolean breakLoops;
    static boolean branchFlag;

    // prefix, then the optional scope and a dot, then the name
    static String create(String prefix, String scope, String name) {
        return (prefix == null ? "" : prefix) + (scope == null ? "" : scope + ".") + name;
    }

    static String describe(String name) {
        return name == null ? "null" : "'" + name + "'";
    }

    static ExperimentKey fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        return Variant.fromJson(json, config);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Visitable> getAllEntries() {
        return Collections.emptyList();
    }
}
