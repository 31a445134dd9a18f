package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class WriteFrameTask extends TaggedRunnable {
    final byte[] val$frame;
    final WebSocketClient2 this$0;

    WriteFrameTask(WebSocketClient2 webSocketClient2, byte[] bArr) {
        this.this$0 = webSocketClient2;
        this.val$frame = bArr;
    }

    @Override
    public void run() {
        try {
            synchronized (this.this$0.writeLock) {
                if (this.this$0.socket == null) {
                    return;
                }
                OutputStream out = this.this$0.socket.getOutputStream();
                out.write(this.val$frame);
                out.flush();
            }
        } catch (IOException e) {
            this.this$0.listener.onError(e);
        } catch (RuntimeException e2) {
            this.this$0.listener.onError(e2);
        }
    }
}
