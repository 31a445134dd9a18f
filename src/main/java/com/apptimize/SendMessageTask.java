package com.apptimize;

import org.json.JSONObject;

class SendMessageTask extends TaggedRunnable {
    final JSONObject val$message;
    final Transport owner;

    SendMessageTask(Transport owner, JSONObject jSONObject) {
        this.owner = owner;
        this.val$message = jSONObject;
    }

    @Override
    public void run() {
        this.owner.host.submit(this.val$message);
    }
}
