/*
 * Receives service replies on the client's looper and reposts a copy of each to the main thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles messages sent back by the service on the main thread.
 */
class ReplyHandler extends Handler {

    final ApptimizeServiceClient client;

    ReplyHandler(ApptimizeServiceClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(final Message msg) {
        // The message is copied because the looper recycles the original once handleMessage
        // returns.
        MainThread.post(ApptimizeServiceClient.tag, new DispatchHandlerTask(this,Message.obtain(msg)));
    }

    void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
