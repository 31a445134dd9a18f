package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/** The bound service the app's processes link to; its binder is the service process's Dispatcher messenger. */
public class ApptimizeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        ApptimizeManager2 api = Apptimize.h;
        Messenger messenger = api == null ? null : api.getConfig().getMessenger();
        return messenger == null ? null : messenger.getBinder();
    }
}
