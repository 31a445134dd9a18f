/*
 * Submits a prepared JSON message through the transport's host when run; the message object is
 * passed on as given.
 */
package com.apptimize;

import org.json.JSONObject;

class SendMessageTask extends TaggedRunnable {
    final JSONObject message;
    final Transport owner;

    SendMessageTask(Transport owner, JSONObject message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        this.owner.host.submit(this.message);
    }
}
