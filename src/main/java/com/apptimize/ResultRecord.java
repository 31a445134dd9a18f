package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The metric values recorded for one test since its results were last sent. */
class ResultRecord {
    final long testId;
    final Map<String, Double> values;

    ResultRecord(long testId, Map<String, Double> values) {
        this.testId = testId;
        this.values = new HashMap<>(values);
    }
}
