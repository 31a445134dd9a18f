/*
 * Parses a test-and-variant JSON object once, in the constructor, into fields, and keeps the
 * object itself, which toJson returns as the same instance. Only testId is required: getLong
 * throws JSONException when it is missing. As a visitable item it hands itself to the visitor, has
 * no child entries, and reports the test id as its metric id.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A test with the variant assigned to it. */
class Event implements ConfigItem, Item {
    final JSONObject json;
    private final Long testId;
    private final String testName;
    private final String testKey;
    private final Long variantId;
    private final String variantName;
    private final int variantIndex;
    private final int cycle;
    private final Long lastResetTime;

    Event(JSONObject json) throws JSONException {
        this.json = json;
        this.testId = json.getLong("testId");
        // optString with a null fallback gives null when the key is absent.
        this.testName = json.optString("testName", null);
        this.testKey = json.optString("testKey", null);
        // isNull covers both a missing key and JSON null, so either gives a null variantId.
        this.variantId = json.isNull("variantId") ? null : Long.valueOf(json.getLong("variantId"));
        this.variantName = json.optString("variantName", null);
        // -1 stands for no variant index, and cycle defaults to 1.
        this.variantIndex = json.optInt("variantIndex", -1);
        this.cycle = json.optInt("cycle", 1);
        this.lastResetTime = json.isNull("lastResetTime") ? null : Long.valueOf(json.getLong("lastResetTime"));
    }

    Long getTestId() {
        return testId;
    }

    String getTestName() {
        return testName;
    }

    /**
     * Returns the same testName as getTestName.
     */
    String getExperimentName() {
        return testName;
    }

    String getTestKey() {
        return testKey;
    }

    Long getVariantId() {
        return variantId;
    }

    String getVariantName() {
        return variantName;
    }

    int getVariantIndex() {
        return variantIndex;
    }

    int getCycle() {
        return cycle;
    }

    Long getLastResetTime() {
        return lastResetTime;
    }

    @Override
    public Long getMetricId() {
        return testId;
    }

    JSONObject toJson() {
        return json;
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
