package com.apptimize;

/** Events of a websocket connection. */
interface WebSocketListener {
    void onOpen();

    void onMessage(String text);

    void onMessage(byte[] data);

    /** The connection ended, with a close code (0 if none) and a reason. */
    void onError(int code, String reason);

    void onError(Exception e);
}
