/*
 * Adapter from transport callbacks to the WebSocketClient. Both kinds of error end in
 * scheduleReconnect, with a text built from the error.
 */
package com.apptimize;

/** Passes the transport's events on to its WebSocketClient. */
class SocketEventListener implements WebSocketListener {
    final WebSocketClient client;

    SocketEventListener(WebSocketClient client, Object unused) {
        this.client = client;
    }

    @Override
    public void onOpen() {
        client.onTransportOpened();
    }

    @Override
    public void onMessage(String text) {
        client.handleTextMessage(text);
    }

    @Override
    public void onMessage(byte[] data) {
        client.handleBinaryMessage(data);
    }

    @Override
    public void onError(int code, String reason) {
        // For example, code 1006 with reason "closed" gives the reconnect reason "1006 closed".
        client.scheduleReconnect(code + " " + reason);
    }

    @Override
    public void onError(Exception e) {
        // The exception is handled first, and only then is a reconnect scheduled with its string
        // form.
        client.handleError(e);
        client.scheduleReconnect(String.valueOf(e));
    }
}
