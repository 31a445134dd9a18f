/*
 * Runs the config client and the poll scheduler against a stub HTTP server inside a TestSdk.
 * Outcome records which ApiListener callback fired, with the result, ETag or status, so each fetch
 * path can be asserted after a direct call. The tests check four things: the SDK's poller fetches
 * at start and applies a variants document, recording its ETag as the guid; fetches handle 304,
 * bad JSON, HTTP errors and having no network; failed rounds return false; and a handled response
 * switches polling off for every scheduler until it is re-enabled.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import com.apptimize.stubs.StubHttpServer;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Config, keys and variants from the server; polling from the start. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    /** Remembers how an API call ended. */
    static class Outcome<T> implements ApiListener<T> {
        /**
         * Names the callback that fired last: "offline", "304", "ok" or "failed".
         */
        String how;
        T result;
        int status;
        /**
         * The ETag header of a successful response, which later calls pass back to make
         * conditional requests.
         */
        String etag;

        @Override
        public void onUnavailable() {
            how = "offline";
        }

        @Override
        public void onNotModified() {
            how = "304";
        }

        @Override
        public void onSuccess(T result, HttpURLConnection connection) {
            how = "ok";
            this.result = result;
            etag = connection.getHeaderField("ETag");
        }

        @Override
        public void onFailure(HttpURLConnection connection) {
            how = "failed";
            try {
                // A null connection and an unreadable response code both record -1, so a real HTTP
                // status can be told apart from a failure that had no response.
                status = connection == null ? -1 : connection.getResponseCode();
            } catch (java.io.IOException e) {
                status = -1;
            }
        }
    }

    /**
     * Counts every request the stub recorded for this exact path, retries included.
     */
    static long count(StubHttpServer server, String path) {
        return server.requests.stream().filter(r -> r.path.equals(path)).count();
    }

    /**
     * Builds a client separate from the SDK's own, aimed at the stub server with fixed device
     * properties and the key "test-key", so tests can call fetches directly and count the requests
     * they cause.
     */
    static ConfigApiClient client(TestSdk sdk) {
        return new ConfigApiClient(new Settings(sdk.server.url()), new Random(), new DeviceProperties("1"), "test-key",
                Apptimize.environment, new ConnectivityChecker(sdk.app));
    }

    @Test
    public void startPollsAtOnceAndAppliesTheVariantsByTheirEtag() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            // the first round runs at start, not a full interval (60 s) later
            assertTrue(TestDocs.await(() -> count(sdk.server, "/config") > 0 && count(sdk.server, "/test-key") > 0));
            // No variants document has been applied yet, so the poller's guid manager holds no
            // guid.
            GuidManager guids = Apptimize.poller.guids;
            assertNull(guids.getGuid());

            // a variants-only (format 3) document: runTestByName and getVariableValue take its variants
            String variants = "{\"\":3,\"names\":[\"app\"],\"variants\":[{\"name\":\"t\",\"method\":\"variant1\"},"
                    + "{\"name\":\"v\",\"type\":\"int\",\"value\":9}]}";
            sdk.server.put("/test-key", variants);
            // refresh starts a round at once. The await that follows waits until the store shows
            // the new variable before any read.
            Apptimize.poller.refresh();
            assertTrue(TestDocs.await(() -> sdk.store().getVariable("v") != null));
            // The default is 5 and the server sent 9, so getting 9 shows the server's value wins.
            assertEquals(9, (int) sdk.api.getVariableValue(new ApptimizeVar<>("v", "int", 5, null)));
            CodeBlockTest.Block block = new CodeBlockTest.Block();
            assertNull(sdk.api.runTestByName("t", block));
            // The document names "variant1" for test t, and the block records "v1;" only when that
            // variant's method ran.
            assertEquals("v1;", block.ran.toString());
            assertEquals(StubHttpServer.etag(variants.getBytes("UTF-8")), guids.getGuid()); // the version it holds
        }
    }

    @Test
    public void fetchesHonourEtagAndTakeTheErrorPaths() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            ConfigApiClient api = client(sdk);
            sdk.server.put("/doc", "{\"\":4}");
            Outcome<JSONObject> first = new Outcome<>();
            // A null ETag makes an unconditional request. The body's number 4 is read back from
            // the parsed JSON.
            api.fetchConfig("/doc", null, first);
            assertEquals("ok", first.how);
            assertEquals(4, first.result.getInt(""));

            Outcome<JSONObject> variants = new Outcome<>();
            // fetchVariants gets the path without its leading slash and still reaches the same
            // document. The ETag is not sent, so the server answers in full instead of with 304.
            api.fetchVariants("doc", first.etag, variants); // the ETag's header name is blank: not sent
            assertEquals(first.result.toString(), variants.result.toString());
            // The stub answers /same with 304 whatever ETag arrives, so this checks only that 304
            // maps to onNotModified with no result.
            sdk.server.fail("/same", 304);
            Outcome<JSONObject> same = new Outcome<>();
            api.fetchConfig("/same", first.etag, same);
            assertEquals("304", same.how);
            assertNull(same.result);

            sdk.server.put("/keys", "{\"a\":1,\"b\":2}");
            Outcome<java.util.Set<String>> keys = new Outcome<>();
            // fetchKeys turns the top-level object's keys into a set and drops their values.
            api.fetchKeys("/keys", keys);
            assertEquals(new HashSet<>(Arrays.asList("a", "b")), keys.result);

            sdk.server.put("/bad", "not json");
            Outcome<JSONObject> bad = new Outcome<>();
            api.fetchConfig("/bad", null, bad);
            assertEquals("ok", bad.how); // read, but unparsable: no document
            assertNull(bad.result);

            // /doc now answers 503, which arrives through onFailure with that code read from the
            // connection.
            sdk.server.fail("/doc", 503);
            Outcome<JSONObject> failed = new Outcome<>();
            api.fetchConfig("/doc", null, failed);
            assertEquals("failed", failed.how);
            assertEquals(503, failed.status);
            Outcome<JSONObject> missing = new Outcome<>();
            // The stub answers 404 for a path that was never registered.
            api.fetchConfig("/none", null, missing);
            assertEquals(404, missing.status);

            // The request count before going offline. Finding the same count afterwards shows the
            // client checked connectivity and never sent the request.
            int seen = sdk.server.requests.size();
            shadowOf((ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            Outcome<JSONObject> offline = new Outcome<>();
            api.fetchConfig("/doc", null, offline);
            assertEquals("offline", offline.how);
            assertEquals(seen, sdk.server.requests.size());
        }
    }

    @Test
    public void failedRoundsRetryAndHandledResponsesStopPolling() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            // The SDK's own poller, started by TestSdk, which begins polling as soon as the SDK
            // starts.
            PollScheduler poller = Apptimize.poller;
            // the start's round found no config (404): tried twice, then waits a doubled interval
            assertTrue(TestDocs.await(() -> count(sdk.server, "/config") >= 2));
            // Stopping the poller keeps later rounds from changing the count, so exactly 2
            // confirms a single retry.
            poller.stop();
            assertEquals(2, count(sdk.server, "/config"));
            sdk.server.fail("/config", 500);
            // A round that fails with 500 makes tryFetch return false.
            assertFalse(poller.tryFetch());

            // Held in an array so the anonymous handler can set it.
            boolean[] handled = {false};
            PollScheduler.ResponseHandler handler = new PollScheduler.ResponseHandler() {
                @Override
                public void handleResponse(JSONObject response) {
                    handled[0] = response.has("");
                }

                @Override
                public boolean isHandled() {
                    return handled[0];
                }
            };
            // A separate scheduler with its own handler. Its engine callback throws, so the test
            // fails if a response ever reaches the engine instead of the handler.
            PollScheduler own = new PollScheduler(Apptimize.environment, client(sdk), Arrays.asList("/config"), 60000,
                    handler, (config, hash, header, done) -> { throw new AssertionError("not for the engine"); });
            try {
                // The task hands the response to the handler. Once isHandled is true, polling is
                // off: tryFetch then returns true without sending a request.
                new HandleResponseTask(own, new JSONObject("{\"\":1}"), null, "h").run();
                assertTrue(handled[0]);
                long requests = count(sdk.server, "/config");
                assertTrue(own.tryFetch()); // polling is off: no request
                assertEquals(requests, count(sdk.server, "/config"));
            } finally {
                // The polling switch is static and shared by every scheduler, so it is restored in
                // finally; otherwise later tests would run with polling off.
                PollScheduler.setPollingEnabled(true);
            }
            assertFalse(own.tryFetch()); // on again: 500 is a failed round
        }
    }
}
