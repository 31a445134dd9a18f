package com.apptimize.example;

import com.apptimize.stubs.ServiceHost;
import com.apptimize.stubs.StubHttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Runs the example app under Robolectric (the Android host) against the stub server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleMain.Host.class)
public class ExampleMain {
    /** The device's part: the system binds the SDK's service when the app starts. */
    public static class Host extends ExampleApplication {
        @Override
        public void onCreate() {
            ServiceHost.declare(this);
            super.onCreate();
        }
    }

    private static StubHttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubHttpServer();
        System.setProperty(ExampleApplication.SERVER_PROPERTY, server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void run() throws Exception {
        // the first poll round runs in the background: wait until the server has heard from it
        for (long end = System.currentTimeMillis() + 5000; server.requests.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        for (StubHttpServer.Request request : server.requests) {
            System.out.println("server received: " + request.method + " " + request.path + " " + request.bodyText());
        }
    }
}
