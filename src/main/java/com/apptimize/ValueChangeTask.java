/*
 * Holds the details of one relayed call so the report can run later, on whatever thread runs this
 * task. Running it sends one VALUE_CHANGE report.
 */
package com.apptimize;

import java.util.Arrays;

/** Reports a relayed call after which this process's checksum differs from the sender's. */
class ValueChangeTask extends TaggedRunnable {
    final ApptimizeServiceClient client;
    final String userId;
    final String eventName;
    final Object[] attributes;
    final long timestamp;
    final long value;

    ValueChangeTask(ApptimizeServiceClient client, String userId, String eventName, Object[] attributes, long timestamp, long value) {
        this.client = client;
        this.userId = userId;
        this.eventName = eventName;
        this.attributes = attributes;
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public void run() {
        // The detail is one space-separated string of user id, event name, the attributes via
        // Arrays.toString, timestamp and value, with no exception attached, e.g. "u1 buy [a, 2]
        // 1000 5".
        AnalyticsReporter.report(ApptimizeServiceClient.tag, EventType.VALUE_CHANGE.name(),
                userId + " " + eventName + " " + Arrays.toString(attributes) + " " + timestamp + " " + value, null);
    }
}
