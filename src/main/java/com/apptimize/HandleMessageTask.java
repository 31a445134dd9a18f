package com.apptimize;

import android.os.Message;

class HandleMessageTask extends TaggedRunnable {

    final MessageHandler handler;
    final Message msg;

    HandleMessageTask(MessageHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        int mode = HandlerFlags.mode;

        // Cases fall through to the next one only while the mode flag is set.
        switch (this.msg.what) {
            case 1:
                this.handler.client.handleRegister(this.msg);
                if (mode == 0) {
                    return;
                }
            case 2:
                this.handler.client.handleUnregister(this.msg);
                if (mode == 0) {
                    return;
                }
            case 3:
                this.handler.client.handleRequest(this.msg);
                if (mode == 0) {
                    return;
                }
            case 4:
                this.handler.client.handleUpdate(this.msg);
                if (mode == 0) {
                    return;
                }
            case 5:
                this.handler.client.handleReport(this.msg);
                if (mode == 0) {
                    return;
                }
            case 6:
                this.handler.client.handleShutdown();
                if (mode == 0) {
                    return;
                }
            default:
                MessageHandler._access$401(this.handler, this.msg);
        }
    }
}
