package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import com.apptimize.stubs.StubHttpServer;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the SDK as an app does, against the stub HTTP server on loopback; close() forgets it again. */
class TestSdk implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final StubHttpServer server = new StubHttpServer();
    final ApptimizeManager2 api;

    TestSdk() throws IOException {
        this(new ApptimizeOptions());
    }

    TestSdk(ApptimizeOptions options) throws IOException {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ApptimizeService.class));
        api = Apptimize.setup(app, "test-key", options.setServerUrl(server.url()));
        ShadowLooper.idleMainLooper();
    }

    ApptimizeStore store() {
        return api.getStore();
    }

    @Override
    public void close() {
        Apptimize.h = null;
        server.close();
    }
}
