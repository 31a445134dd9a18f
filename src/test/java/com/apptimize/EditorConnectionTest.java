package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.apptimize.stubs.StubEditorServer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The live editor connection, through WebSocketClient and WebSocketClient2 to the stub editor. */
@RunWith(RobolectricTestRunner.class)
public class EditorConnectionTest {
    /** The next message the SDK sent that contains the part, skipping others, or null after the wait. */
    static String next(StubEditorServer editor, String part, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            String text = editor.next(10);
            if (text != null && text.contains(part)) {
                return text;
            }
        }
        return null;
    }

    /** Starts the SDK with the stub editor's URL and waits until its editor connection is up. */
    static TestSdk connect(StubEditorServer editor) throws Exception {
        TestSdk sdk = new TestSdk(new ApptimizeOptions().setEditorUrl(editor.url()));
        assertTrue(editor.awaitClient(10000));
        assertTrue(TestDocs.await(sdk.api.getRuntime()::isConnected));
        assertTrue(editor.ping(5000));
        return sdk;
    }

    @Test
    public void editorSessionSendsEventsKeysAndVariables() throws Exception {
        try (StubEditorServer editor = new StubEditorServer(); TestSdk sdk = connect(editor)) {
            // the upgrade request names the editor's host (its other parts are hidden strings)
            assertTrue(editor.handshakes.poll().contains("127.0.0.1"));

            sdk.api.trackEvent("tap", EventData.DEFAULT, Collections.singletonMap("screen", "home"));
            assertEquals("{\"\":{\"\":{\"screen\":\"home\"}}}", next(editor, "screen", 5000));

            sdk.api.setAttribute(EventNames.CUSTOM, "level", 3);
            JSONArray keys = new JSONObject(next(editor, "level", 5000)).getJSONArray("");
            assertTrue(keys.toString(), keys.toString().contains("level"));

            new ApptimizeVar<>("greeting", "string", "hello", null);
            sdk.api.getRuntime().sendVariables();
            JSONArray vars = new JSONObject(next(editor, "greeting", 5000)).getJSONArray("");
            assertTrue(vars.toString(), vars.toString().contains("\"value\":\"hello\""));

            // snapshots go out for the config items that have a metric id
            List<Item> items = Arrays.asList(() -> 7L, () -> null);
            sdk.api.getRuntime().sendSnapshots(items, sdk.store().buildSnapshot());
            JSONArray snapshots = new JSONObject(next(editor, "metricId", 5000)).getJSONObject("").getJSONArray("");
            assertEquals(1, snapshots.length());
            assertEquals(7, snapshots.getJSONObject(0).getLong("metricId"));

            // the app's own events wait until the editor has negotiated the session
            sdk.api.getRuntime().trackEvent("queued");
            assertNull(next(editor, "queued", 200));
        }
    }

    @Test
    public void unknownCommandOrLostServerReconnects() throws Exception {
        try (StubEditorServer editor = new StubEditorServer(); TestSdk sdk = connect(editor)) {
            WebSocketClient client = sdk.api.getRuntime().client;
            // a command the runtime does not know closes the connection; the client comes back after its delay
            editor.send("{\"\":\"bye\"}");
            assertTrue(TestDocs.await(() -> client.state == ConnectionState.RECONNECT_PENDING));
            assertTrue(editor.awaitClient(10000));
            assertTrue(TestDocs.await(client::isConnected));

            // so does a server that goes away without a close frame
            editor.drop();
            assertTrue(TestDocs.await(() -> !client.isConnected()));
            assertTrue(editor.awaitClient(10000));
            assertTrue(TestDocs.await(client::isConnected));
            sdk.api.trackEvent("back", EventData.DEFAULT, Collections.singletonMap("n", 1));
            assertEquals("{\"\":{\"\":{\"n\":1}}}", next(editor, "\"n\"", 5000));
        }
    }

    @Test
    public void refusedOrMalformedHandshakeIsRetried() throws Exception {
        try (StubEditorServer editor = new StubEditorServer()) {
            editor.answers.add("HTTP/1.1 403 Forbidden");
            editor.answers.add("SSH-2.0-x");
            try (TestSdk sdk = connect(editor)) {
                assertEquals(3, editor.handshakes.size());
                assertTrue(sdk.api.getRuntime().isConnected());
            }
        }
    }

    @Test
    public void shutDownRuntimeStaysDisconnected() throws Exception {
        try (StubEditorServer editor = new StubEditorServer(); TestSdk sdk = connect(editor)) {
            ApptimizeRuntime runtime = sdk.api.getRuntime();
            runtime.shutdownNow();
            assertEquals(ConnectionState.STOPPED, runtime.client.state);
            runtime.setSuspended(false);
            assertEquals(ConnectionState.STOPPED, runtime.client.state);
            assertFalse(editor.awaitClient(200));
        }
    }
}
