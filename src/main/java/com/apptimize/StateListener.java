package com.apptimize;

import java.util.Map;

/** Forwards the store's tracked events and timestamps to the editor connection. */
class StateListener implements EventSink {
    final ApptimizeRuntime runtime;

    StateListener(ApptimizeRuntime runtime, Object unused) {
        this.runtime = runtime;
    }

    @Override
    public void onEvent(String id, EventData data, Map<String, Object> metadata) {
        runtime.sendMapEvent(id, data, metadata);
    }

    @Override
    public void onTimestamp(long testId) {
        runtime.trackDuration(testId);
    }
}
