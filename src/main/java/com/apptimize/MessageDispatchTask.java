package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends TaggedRunnable {
    final Message msg;
    final ApptimizeServiceClient outer;

    MessageDispatchTask(final ApptimizeServiceClient outer, final Message msg) {
        this.outer = outer;
        this.msg = msg;
    }

    @Override
    public void run() {
        this.outer.sendMessage(this.msg);
    }
}
