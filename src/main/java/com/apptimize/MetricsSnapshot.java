package com.apptimize;

import java.util.List;
import java.util.Map;

/** Metric results at one time: the records of running tests by id, the records left from tests no longer running, and the time. */
class MetricsSnapshot {
    private final Map<Long, ResultRecord> recordsById;
    private final List<ResultRecord> records;
    private final long time;

    MetricsSnapshot(Map<Long, ResultRecord> recordsById, List<ResultRecord> records, long time) {
        this.recordsById = recordsById;
        this.records = records;
        this.time = time;
    }

    Map<Long, ResultRecord> getRecordsById() {
        return recordsById;
    }

    List<ResultRecord> getRecords() {
        return records;
    }

    long getTime() {
        return time;
    }
}
