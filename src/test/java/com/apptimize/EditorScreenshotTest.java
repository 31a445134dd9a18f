package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;
import com.apptimize.stubs.StubEditorServer;
import java.net.URI;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Screenshots and view hierarchies of a real activity go to the editor over its connection. */
@RunWith(RobolectricTestRunner.class)
public class EditorScreenshotTest {
    /** The next message the SDK sent that contains the part, unwrapped from its event envelope. */
    static JSONObject nextEvent(StubEditorServer editor, String part) throws Exception {
        return new JSONObject(EditorConnectionTest.next(editor, part, 5000)).getJSONObject("");
    }

    @Test
    public void activityScreenAndEditorRequestsAreUploaded() throws Exception {
        try (StubEditorServer editor = new StubEditorServer(); TestSdk sdk = EditorConnectionTest.connect(editor)) {
            // stands in for the editor's session command, which hidden strings make unreachable
            sdk.api.getRuntime().setRunning(true);

            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
            TextView text = new TextView(controller.get());
            text.setText("Hello");
            controller.get().setContentView(text);
            controller.start().resume().visible();

            // coming to the front, the activity's screen is saved
            JSONObject saved = nextEvent(editor, "\"saved\":true");
            assertEquals("screenshot", saved.getString("type"));
            assertEquals(Activity.class.getName(), saved.getString("activity"));
            assertTrue(saved.getBoolean("saved"));
            assertFalse(saved.getString("image").isEmpty());

            // an editor command is answered with the screen and its view hierarchy
            editor.send("{\"\":\"\"}");
            JSONObject answer = nextEvent(editor, "\"saved\":false");
            assertFalse(answer.getBoolean("saved"));
            assertNotNull(answer.getString("image"));
            JSONArray views = answer.getJSONArray("views"); // the mirrored tree's, its keys blank
            assertEquals(Apptimize.views.nodes.nodes.get(controller.get().getWindow().getDecorView()).toJson().toString(),
                    views.getJSONObject(0).toString());

            // images the cache cannot fetch are asked of the editor
            ((Host) sdk.api.getRuntime().handler).request(URI.create("https://images.example/logo.png"));
            assertEquals("https://images.example/logo.png", nextEvent(editor, "images.example").getString(""));
        }
    }
}
