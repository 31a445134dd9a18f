// Stand-in for the Android system's part of binding ApptimizeService, under Robolectric: the service is
// listed in the app's own process and a bind hands over the binder of a service built by the host.
package com.apptimize.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import com.apptimize.ApptimizeService;
import java.lang.reflect.Proxy;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public final class ServiceHost {
    private ServiceHost() {
    }

    /** Declares the service in the app's process; it is built, and its onBind called, when first used. */
    public static void declare(Application app) {
        ComponentName service = new ComponentName(app, ApptimizeService.class);
        ShadowProcess.setPid(4242); // a real process's id, never 0
        ServiceInfo info = new ServiceInfo();
        info.name = service.getClassName();
        info.packageName = app.getPackageName();
        info.processName = app.getApplicationInfo().processName;
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        IBinder[] real = new IBinder[1];
        shadowOf(app).setComponentNameAndServiceForBindService(service, (IBinder) Proxy.newProxyInstance(
                IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class}, (p, m, a) -> {
                    if (real[0] == null) {
                        real[0] = Robolectric.buildService(ApptimizeService.class).create().get()
                                .onBind(new Intent(app, ApptimizeService.class));
                    }
                    return m.invoke(real[0], a);
                }));
    }
}
