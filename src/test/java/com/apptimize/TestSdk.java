package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import com.apptimize.stubs.ServiceHost;
import com.apptimize.stubs.StubHttpServer;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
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
        api = start(options, bound);
        Experiments.settle(); // the start's queued work (its first upload) is done
    }

    /** Serves the app key's variants document from the start; returns as soon as the start does. */
    TestSdk(ApptimizeOptions options, String variants) throws Exception {
        server.put("/test-key", variants);
        api = start(options, false);
    }

    private ApptimizeManager2 start(ApptimizeOptions options, boolean bound) {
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
        Apptimize.metadataLatch = new CountDownLatch(1);
        return Apptimize.setup(app, "test-key", options.setServerUrl(server.url()));
    }

    ApptimizeStore store() {
        return api.getStore();
    }

    @Override
    public void close() {
        Apptimize.instance = null;
        api.getRuntime().shutdownNow();
        Apptimize.poller.stop();
        server.close();
    }
}
