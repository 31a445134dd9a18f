/*
 * Routes one Message by its what code to the reply handler's client: a value change, refresh
 * scheduling, a reset, the listener's active state, or stopping. Codes it does not recognise go to
 * the handler's base handleMessage.
 */
package com.apptimize;

import android.os.Message;

class DispatchHandlerTask extends TaggedRunnable {

    final ReplyHandler replyHandler;
    final Message msg;

    DispatchHandlerTask(ReplyHandler replyHandler, Message msg) {
        this.replyHandler = replyHandler;
        this.msg = msg;
    }

    @Override
    public void run() {
        int mode = HandlerFlags.mode;

        // Cases fall through to the next one only while the mode flag is set.
        switch (this.msg.what) {
            // Example: with mode 0, what 1 only handles the value change; with a nonzero mode it
            // goes on through refresh, reset, listener, stop and the base handler.
            case 1:
                this.replyHandler.client.handleValueChange(this.msg);
                if (mode == 0) {
                    return;
                }
            case 2:
                this.replyHandler.client.scheduleRefresh(this.msg);
                if (mode == 0) {
                    return;
                }
            case 4:
                this.replyHandler.client.reset();
                if (mode == 0) {
                    return;
                }
            case 3:
                // A null listener ends dispatch here in either mode, so stopping and the base
                // handler are skipped.
                if (this.replyHandler.client.listener == null) {
                    return;
                }

                // arg1 carries the state: nonzero reports onActive, zero reports onInactive. With
                // a nonzero mode, both are reported.
                if (this.msg.arg1 != 0) {
                    this.replyHandler.client.listener.onActive();
                    if (mode == 0) {
                        return;
                    }
                }

                this.replyHandler.client.listener.onInactive();
                if (mode == 0) {
                    return;
                }
            case 5:
                // Marks the client as stopped before disabling Apptimize through the static
                // disable call.
                this.replyHandler.client.stopped = true;
                Apptimize.disable();
                if (mode == 0) {
                    return;
                }
            default:
                this.replyHandler.superHandleMessage(this.msg);
        }
    }
}
