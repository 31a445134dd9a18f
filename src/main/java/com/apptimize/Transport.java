package com.apptimize;

import org.json.JSONObject;

/** Sends editor messages over the runtime's connection, off the caller's thread. */
class Transport {
    final ApptimizeRuntime host;

    Transport(ApptimizeRuntime host) {
        this.host = host;
    }

    void send(JSONObject message) {
        TaskThread.post(new SendMessageTask(this, message));
    }
}
