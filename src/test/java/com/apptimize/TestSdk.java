package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import com.apptimize.stubs.ServiceHost;
import com.apptimize.stubs.StubHttpServer;
import java.lang.reflect.Field;
import org.robolectric.RuntimeEnvironment;

/** Starts the SDK as an app does, against the stub HTTP server on loopback; close() forgets it again. */
class TestSdk implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final StubHttpServer server = new StubHttpServer();
    final ApptimizeManager2 api;

    TestSdk() throws Exception {
        this(new ApptimizeOptions());
    }

    TestSdk(ApptimizeOptions options) throws Exception {
        this(options, false);
    }

    /**
     * bound: ApptimizeService is declared in the app's own process and binds as on a device; the
     * host builds the service and calls its onBind when the connection is first used.
     */
    TestSdk(ApptimizeOptions options, boolean bound) throws Exception {
        ComponentName service = new ComponentName(app, ApptimizeService.class);
        if (bound) {
            ServiceHost.declare(app);
        } else {
            shadowOf(app).declareComponentUnbindable(service);
        }
        try { // a fresh start finds its process anew, as a new process would
            Field checked = ApptimizeManager.class.getDeclaredField("serviceChecked");
            checked.setAccessible(true);
            checked.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        api = Apptimize.setup(app, "test-key", options.setServerUrl(server.url()));
        Experiments.settle(); // the start's queued work (its first upload) is done
    }

    ApptimizeStore store() {
        return api.getStore();
    }

    @Override
    public void close() {
        Apptimize.h = null;
        api.getRuntime().shutdownNow();
        Apptimize.poller.stop();
        server.close();
    }
}
