/*
 * Routes one Message by its what code to the handler's dispatcher: event, registration, metric,
 * sync, clear or stop handling. Codes it does not recognise go to the handler's base
 * handleMessage.
 */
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
            // Example: with mode 0, what 3 only calls handleMetric; with a nonzero mode, what 3
            // goes on through sync, clear, stop and the base handler.
            case 1:
                this.handler.dispatcher.handleEvent(this.msg);
                if (mode == 0) {
                    return;
                }
            case 2:
                this.handler.dispatcher.handleRegistration(this.msg);
                if (mode == 0) {
                    return;
                }
            case 3:
                this.handler.dispatcher.handleMetric(this.msg);
                if (mode == 0) {
                    return;
                }
            case 4:
                this.handler.dispatcher.handleSync(this.msg);
                if (mode == 0) {
                    return;
                }
            case 5:
                this.handler.dispatcher.handleClear(this.msg);
                if (mode == 0) {
                    return;
                }
            case 6:
                // Unlike the other cases, stop takes no message argument.
                this.handler.dispatcher.handleStop();
                if (mode == 0) {
                    return;
                }
            default:
                this.handler.superHandleMessage(this.msg);
        }
    }
}
