/*
 * Receives events by id with data and metadata, plus test-id timestamps.
 */
package com.apptimize;

import java.util.Map;

public interface EventSink {
    void onEvent(String id, EventData data, Map<String, Object> metadata);

    void onTimestamp(long testId);
}
