package com.apptimize;

import org.json.JSONObject;

/** Hands the editor connection's events to the runtime; a new or lost connection must negotiate again. */
class QueueListener {
    final ApptimizeRuntime runtime;

    QueueListener(ApptimizeRuntime runtime, Object unused) {
        this.runtime = runtime;
    }

    void onConnected() {
        runtime.setRunning(false);
    }

    void onMessage(JSONObject message) {
        runtime.handleMessage(message, runtime.config);
    }

    void onDisconnected() {
        runtime.setRunning(false);
    }
}
