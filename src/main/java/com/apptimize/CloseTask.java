/*
 * Shuts the socket while holding client.writeLock, so it can't interleave with other writers on
 * that lock, then sets the socket to null. A null socket returns at once, so a second run does
 * nothing.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

/** Sends a close frame and closes the socket, on the transport's write thread. */
class CloseTask extends TaggedRunnable {
    final WebSocketClient2 client;

    CloseTask(WebSocketClient2 client) {
        this.client = client;
    }

    @Override
    public void run() {
        synchronized (client.writeLock) {
            if (client.socket == null) {
                return;
            }
            try {
                OutputStream out = client.socket.getOutputStream();
                // Opcode 0x8 is the WebSocket close frame, sent here with an empty payload.
                out.write(FrameDecoder.frame(0x8, new byte[0]));
                out.flush();
            } catch (IOException e) {
                Logger.debug(WebSocketClient2.TAG, "close frame not sent", e);
            }
            // The socket is closed even when sending the close frame failed.
            try {
                client.socket.close();
            } catch (IOException e) {
                Logger.debug(WebSocketClient2.TAG, "socket close failed", e);
            }
            client.socket = null;
        }
    }
}
