/*
 * Starts the SDK from the application's onCreate and then exercises it in a fixed order. It prints
 * the install id, runs a named code-block test whose chosen branch records a label, reads an
 * integer dynamic variable, and tracks a purchase event plus a revenue metric. The server address
 * is read from a system property, so a runner can point the app at its own local server.
 */
package com.apptimize.example;

import android.app.Application;
import com.apptimize.Apptimize;
import com.apptimize.ApptimizeManager2;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.EventData;
import java.util.Collections;

/** The host app: starts the SDK, runs a code-block test, reads a dynamic variable and tracks an event. */
public class ExampleApplication extends Application {
    /** System property naming the server; the example's runner sets it to its loopback stub server. */
    public static final String SERVER_PROPERTY = "example.server";

    @Override
    public void onCreate() {
        super.onCreate();
        // When the property is unset, the server URL falls back to a loopback default; the
        // metadata timeout is given in milliseconds.
        ApptimizeManager2 api = Apptimize.setup(this, "example-app-key", new ApptimizeOptions()
                .setServerUrl(System.getProperty(SERVER_PROPERTY, "http://127.0.0.1:8080"))
                .setUpdateMetaDataTimeout(1000L));
        System.out.println("install id: " + api.getInstallId());

        // A one-element array is used because the anonymous test class can only capture
        // effectively final locals. It stays null if neither branch runs.
        final String[] shown = {null};
        RuntimeException failure = api.runTestByName("checkout button", new ApptimizeTest() {
            @Override
            public void baseline() {
                shown[0] = "blue button (baseline)";
            }

            public void green() {
                shown[0] = "green button";
            }
        });
        // A non-null failure is only printed, not thrown.
        System.out.println("code-block test ran: " + shown[0] + (failure == null ? "" : ", failed: " + failure));

        ApptimizeVar<Integer> discount = new ApptimizeVar<>("discount", "int", 10, null);
        System.out.println("dynamic variable discount: " + api.getVariableValue(discount));

        api.trackEvent("purchase", EventData.METRIC, Collections.<String, Object>singletonMap("amount", 25));
        api.recordMetric("revenue", 25.0);
        System.out.println("event tracked: purchase");
    }
}
