package com.apptimize;

import org.json.JSONObject;

/** Whether the user's bucket falls in the current group's allocation range [rangeStart, rangeEnd) of 1000; TRUE without one. */
class RangeRule extends AcceptAllFilter {
    Counter bucket;
    Boolean value;

    Boolean getValue() {
        return value;
    }

    @Override
    public boolean accept(ExperimentConfig config) {
        value = Boolean.TRUE;
        return true;
    }

    @Override
    public boolean accept(ExperimentGroup group) {
        JSONObject json = group.toJson();
        if (!json.has("rangeStart") && !json.has("rangeEnd")) {
            value = Boolean.TRUE;
        } else {
            Long id = group.getMetricId();
            int userBucket = bucket.bucketFor(id != null ? id : 0L);
            value = userBucket >= json.optInt("rangeStart", 0) && userBucket < json.optInt("rangeEnd", Counter.BUCKETS);
        }
        return true;
    }
}
