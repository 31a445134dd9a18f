/*
 * Defers sending one Android Message through ApptimizeServiceClient.sendMessage until the task
 * runs, on whichever thread runs it.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask2 extends TaggedRunnable {
    final Message msg;
    final ApptimizeServiceClient client;

    MessageDispatchTask2(ApptimizeServiceClient client, Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        client.sendMessage(msg);
    }
}
