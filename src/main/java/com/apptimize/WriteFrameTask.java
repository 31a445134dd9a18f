/*
 * Writes one encoded frame to the client's socket and flushes it, reporting any I/O or runtime
 * failure to the listener.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class WriteFrameTask extends TaggedRunnable {
    final byte[] frame;
    final WebSocketClient2 client;

    WriteFrameTask(WebSocketClient2 client, byte[] frame) {
        this.client = client;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            // Holding writeLock keeps frames from concurrent tasks from interleaving on the
            // stream; when the socket is null the frame is dropped without error.
            synchronized (this.client.writeLock) {
                if (this.client.socket == null) {
                    return;
                }
                OutputStream out = this.client.socket.getOutputStream();
                out.write(this.frame);
                out.flush();
            }
        } catch (IOException e) {
            this.client.listener.onError(e);
        } catch (RuntimeException e2) {
            this.client.listener.onError(e2);
        }
    }
}
