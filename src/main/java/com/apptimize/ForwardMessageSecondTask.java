/*
 * Holds a client and one Message, and when run gives that Message to the client's sendMessage.
 */
package com.apptimize;

import android.os.Message;

class ForwardMessageSecondTask extends TaggedRunnable {

    final ApptimizeServiceClient client;
    final Message msg;

    ForwardMessageSecondTask(ApptimizeServiceClient c, Message m) {
        this.client = c;
        this.msg = m;
    }

    @Override
    public void run() {
        this.client.sendMessage(this.msg);
    }
}
