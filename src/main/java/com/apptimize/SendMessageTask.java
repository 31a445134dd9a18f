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
        Core.access$3900(this.owner.host, this.val$message);
    }
}
