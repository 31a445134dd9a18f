package com.apptimize;

/** A websocket connection: connect, close, send raw bytes, or frame a message and send it. */
interface WebSocket {
    WebSocketListener getListener();

    void connect();

    void close();

    void send(byte[] bytes);

    void sendMessage(byte[] bytes);
}
