/*
 * Runnable that reports one recorded value to the analytics reporter. It sends the VALUE_RECORD
 * event type with the event name and the value joined by one space.
 */
package com.apptimize;

/** Reports a recorded value under its event name. */
class RecordValueTask extends TaggedRunnable {
    final ValueRecorder recorder;
    final String eventName;
    final String value;

    RecordValueTask(ValueRecorder recorder, String eventName, String value) {
        this.recorder = recorder;
        this.eventName = eventName;
        this.value = value;
    }

    @Override
    public void run() {
        AnalyticsReporter.report(ValueRecorder.class.getSimpleName(), EventType.VALUE_RECORD.name(), eventName + " " + value, null);
    }
}
