/*
 * Checks the two upload paths against the stub HTTP server. The store's sendPendingData posts
 * results and metrics to /upload, and the batch uploader posts entries to /batch. storeSource
 * leaves a saved experiment source that the start loads, and an upload happens only when such a
 * source exists. posts filters the server's recorded requests by path and by POST, so each test
 * counts what was actually sent. Refused or offline sends must leave the data in place for the
 * next attempt.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import com.apptimize.stubs.StubHttpServer;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Pending results and batched entries go to the server; what it does not take is kept and sent again. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /** Leaves the experiment source of an earlier session where the start loads it: a format-3 document naming e1. */
    static void storeSource() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SerializedAction action = SerializedAction.parse(new JSONObject("{\"\":3,\"names\":[\"e1\"]}"), null);
        // The action parsed from the format-3 JSON is what gives the uploaded body its names
        // array, e1 here. The source's own user is u1.
        ExperimentSource source = new ExperimentSource("k", "u1", null, null, null, action, null, "h1", true);
        // Saved as "source" in the SDK's private directory, where the next start reads it.
        new StorageProvider(new File(app.getDir(Apptimize.simpleName, Context.MODE_PRIVATE), "source")).save(source.toJson());
    }

    /**
     * Keeps the server's recording order, so index 0 is the earliest matching post.
     */
    static List<StubHttpServer.Request> posts(StubHttpServer server, String path) {
        List<StubHttpServer.Request> out = new java.util.ArrayList<>();
        for (StubHttpServer.Request r : server.requests) {
            if (r.path.equals(path) && r.method.equals("POST")) {
                out.add(r);
            }
        }
        return out;
    }

    @Test
    public void sendPendingDataPostsResultsAndMetricsThenClearsThem() throws Exception {
        // Must run before TestSdk is built, since the start loads the source.
        storeSource();
        try (TestSdk sdk = new TestSdk()) {
            // The start's own upload is the first post, so later counts include it.
            assertTrue("the start sends what is pending", TestDocs.await(() -> posts(sdk.server, "/upload").size() == 1));
            ApptimizeStore store = sdk.store();
            sdk.api.setUserId("orchard-user-5");
            // Enrolling in test 5 gives the metrics a record keyed "5" for the revenue metric.
            store.metricsTracker.trackEnrollment(5);
            sdk.api.recordMetric("revenue", 2.5);
            sdk.api.trackEvent("buy", EventData.DEFAULT, new HashMap<String, Object>());

            // The assertions that follow expect the post to have been made by the time this
            // returns.
            store.sendPendingData();
            List<StubHttpServer.Request> sent = posts(sdk.server, "/upload");
            // Two posts: the start's and this one, which is read at index 1.
            assertEquals(2, sent.size());
            JSONObject body = new JSONObject(sent.get(1).bodyText());
            assertEquals("e1", body.getJSONArray("names").getString(0));
            assertEquals("orchard-user-5", body.getString("userId")); // the store's, not the source's
            assertEquals(2.5, body.getJSONObject("metrics").getJSONObject("5").getDouble("revenue"), 0);
            assertTrue(body.getJSONArray("results").toString().contains("\"buy\""));
            assertTrue(store.resultsTracker.getPending().isEmpty());
            // A successful upload empties the pending results and test 5's values, but the record
            // for 5 itself stays.
            assertTrue(store.metricsTracker.snapshot().getRecordsById().get(5L).values.isEmpty());

            // a refused upload keeps everything for the next one
            sdk.server.fail("/upload", 500);
            sdk.api.recordMetric("revenue", 1.0);
            sdk.api.trackEvent("again", EventData.DEFAULT, new HashMap<String, Object>());
            store.sendPendingData();
            // The server still records the refused post, so the count rises to 3.
            assertEquals(3, posts(sdk.server, "/upload").size());
            assertTrue(store.resultsTracker.getPending().toString().contains("name=again"));
            // The 2.5 was cleared by the earlier success, so the kept value is just the new 1.0.
            assertEquals(1.0, store.metricsTracker.snapshot().getRecordsById().get(5L).values.get("revenue"), 0);

            // offline, the client sends nothing
            shadowOf((ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            // With no active network, no request reaches the server and the count stays at 3.
            store.sendPendingData();
            assertEquals(3, posts(sdk.server, "/upload").size());
        }
    }

    /**
     * Without a stored source, nothing is posted and the event stays pending.
     */
    @Test
    public void noSourceNoUpload() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            sdk.api.trackEvent("buy", EventData.DEFAULT, new HashMap<String, Object>());
            sdk.store().sendPendingData();
            assertTrue(posts(sdk.server, "/upload").isEmpty());
            assertTrue(sdk.store().resultsTracker.getPending().toString().contains("name=buy"));
        }
    }

    @Test
    public void userIdChangeThenBackgroundSendsABatch() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            sdk.api.setUserId("u9");
            // The activity is set up and the looper idled so its lifecycle callbacks run before it
            // leaves the foreground.
            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            ShadowLooper.idleMainLooper();
            // Pausing and stopping the only activity sends the app to the background, which sends
            // the batch.
            activity.pause().stop();
            assertTrue(TestDocs.await(() -> posts(sdk.server, "/batch").size() == 1));
            JSONArray entries = new JSONArray(posts(sdk.server, "/batch").get(0).bodyText());
            // The entry written for the user-id change carries the id under BatchUploader.TAG.
            assertEquals("u9", entries.getJSONObject(0).getString(BatchUploader.TAG));
        }
    }

    /**
     * The builder context supplies screen=main, which shows up as a field on the uploaded entry
     * next to its name.
     */
    static ButtonBuilder button(String name) {
        return new ButtonBuilder(new BuilderContext(Collections.<String, Object>singletonMap("screen", "main"))).setName(name);
    }

    @Test
    public void batchedEntriesAreSentAndRetriedUntilTaken() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            EventUploader uploader = Apptimize.uploader;
            // Every /batch post now gets a 503.
            sdk.server.fail("/batch", 503);
            AtomicReference<HttpURLConnection> answer = new AtomicReference<>();
            // The listener stores the connection, so the test can read the server's answer.
            uploader.upload(button("ok"), new ConnectionListener(null, answer));
            assertEquals(503, answer.get().getResponseCode());
            // A refused upload leaves the uploader open, with its entry kept.
            assertTrue(uploader.isOpen());
            uploader.write("u7");

            try (StubHttpServer other = new StubHttpServer()) { // the server is back, at a new address
                // A new uploader over the same database sees the entries kept earlier and sends
                // them to the other server's /batch.
                BatchUploader again = new BatchUploader(new DatabaseHelper(sdk.app), Apptimize.environment,
                        ServerSyncTest.client(sdk), other.url() + "/batch");
                // The flush task runs here on the test thread.
                new TriggerFlushTask(again).run();
                List<StubHttpServer.Request> sent = posts(other, "/batch");
                assertEquals(1, sent.size());
                JSONArray entries = new JSONArray(sent.get(0).bodyText());
                assertEquals(2, entries.length()); // the refused entry, then the written one
                assertEquals("ok", entries.getJSONObject(0).getString("name"));
                assertEquals("main", entries.getJSONObject(0).getString("screen"));
                assertEquals("u7", entries.getJSONObject(1).getString(BatchUploader.TAG));

                again.flush(); // all taken: nothing left to send
                assertEquals(1, posts(other, "/batch").size());
                again.close();
                // Closing marks the uploader as no longer open.
                assertFalse(again.isOpen());
            }
        }
    }
}
