/*
 * Schedules a reconnect only when the WebSocket client is DISCONNECTED. The test and the
 * scheduling both happen under the client's monitor, so code that also locks the client cannot
 * change the state between them.
 */
package com.apptimize;

class StateCheckTask extends TaggedRunnable {
    final WebSocketClient client;

    StateCheckTask(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        synchronized (client) {
            if (client.state == ConnectionState.DISCONNECTED) {
                client.scheduleConnect();
            }
        }
    }
}
