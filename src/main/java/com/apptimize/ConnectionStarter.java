package com.apptimize;

/** Connects the client when the network becomes active; marks a pending reconnect DISCONNECTED when it goes away. */
class ConnectionStarter implements ClientListener {
    final WebSocketClient client;

    ConnectionStarter(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void onActive() {
        synchronized (client) {
            if (client.state == ConnectionState.STARTING || client.state == ConnectionState.DISCONNECTED) {
                client.startConnecting();
            }
        }
    }

    @Override
    public void onInactive() {
        synchronized (client) {
            if (client.state == ConnectionState.RECONNECT_PENDING) {
                if (client.timer != null) {
                    client.timer.cancel();
                }
                client.state = ConnectionState.DISCONNECTED;
            }
        }
    }
}
