package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/** Registers the client once the service is connected; resets it when the service goes away. */
class ServiceConnectionAdapter implements ServiceConnection {
    final ApptimizeServiceClient client;

    ServiceConnectionAdapter(ApptimizeServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        client.serviceMessenger = new Messenger(service);
        client.sendRegistration();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.reset();
    }
}
