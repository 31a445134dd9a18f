/*
 * Wraps one Message so that sending it through the service client happens on whichever thread runs
 * this task.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends TaggedRunnable {
    final Message msg;
    final ApptimizeServiceClient client;

    MessageDispatchTask(final ApptimizeServiceClient client, final Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        this.client.sendMessage(this.msg);
    }
}
