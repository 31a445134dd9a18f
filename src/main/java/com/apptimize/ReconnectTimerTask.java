package com.apptimize;

import java.util.TimerTask;

/** Reconnects the client when its reconnect delay has passed. */
class ReconnectTimerTask extends TimerTask {
    final WebSocketClient client;

    ReconnectTimerTask(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.startConnecting();
    }
}
