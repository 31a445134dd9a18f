package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The bound service the app's processes link to; its binder is the service process's Dispatcher
 * messenger. Bound in any other process it reports NOT_IN_SERVICE_PROCESS and gives no binder.
 */
public class ApptimizeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        ApptimizeManager2 api = Apptimize.instance;
        ApptimizeManager manager = api == null ? null : api.getConfig();
        if (manager == null) {
            return null;
        }
        manager.checkService();
        Messenger messenger = manager.isServiceRunning() ? manager.getMessenger() : null;
        return messenger == null ? null : messenger.getBinder();
    }
}
