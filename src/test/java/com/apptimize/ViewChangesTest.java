/*
 * Checks that the SDK mirrors each activity's view tree and applies a variant's view changes
 * through registered view bindings. The original values come back when the changes are withdrawn
 * or when the view leaves the tree. change builds a record that addresses Screen's TextView by a
 * path of steps. Each call to Apptimize.views.show passes the full current list, so an empty list
 * undoes earlier changes. The tests idle the main looper after each step before checking, and the
 * last test checks converters and drawable insets on their own.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The start mirrors each activity's views; a variant's view changes are applied through the bindings and restored. */
@RunWith(RobolectricTestRunner.class)
public class ViewChangesTest {
    /**
     * One LinearLayout holding one TextView, kept in text so the tests can read it.
     */
    public static class Screen extends Activity {
        TextView text;
        @Override
        protected void onCreate(Bundle b) {
            super.onCreate(b);
            LinearLayout layout = new LinearLayout(this);
            text = new TextView(this);
            layout.addView(text);
            setContentView(layout);
        }
    }

    static final int END = Gravity.END;

    /** A record that sets property on the TextView of Screen (decor > overlay > content > layout > text). */
    static List<ExperimentRecord> change(String property, Object value) throws Exception {
        // Five steps, one for each level named above. The single record goes in a one-element
        // list, the form show takes.
        JSONArray path = new JSONArray("[{},{},{\"class\":\"android.widget.FrameLayout\"},{\"class\":\"android.widget.LinearLayout\"},{\"class\":\"android.widget.TextView\"}]");
        return Collections.singletonList(new ExperimentRecord(new JSONObject().put("path", path).put("property", property).put("value", value)));
    }

    @Test
    public void variantChangeReachesTheViewAndGoesAway() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            // The binding registry is reached through the mirrored node tree.
            ViewBindingRegistry registry = Apptimize.views.nodes.getAttributeReader();
            // Binds "end" to TextGravity.END, reading the value from the view and converting it
            // with IntegerConverter. It is bound at once, unlike the register-only call in
            // bindHighlight.
            registry.registerAndBind(ViewBinding.create("end", ValueSource.of(new ViewSource()), new IntegerConverter(), TextGravity.END));
            Screen a = Robolectric.buildActivity(Screen.class).setup().get();
            // Idling lets the start mirror the new activity before any change is shown.
            ShadowLooper.idleMainLooper();
            int original = a.text.getGravity();
            Apptimize.views.show(change("end", END));
            ShadowLooper.idleMainLooper();
            // Only the END bits are compared, since the gravity also holds other bits.
            assertEquals(END, a.text.getGravity() & END);
            Apptimize.views.show(Collections.<ExperimentRecord>emptyList());
            ShadowLooper.idleMainLooper();
            // The restored gravity equals the value read before the change, bit for bit.
            assertEquals(original, a.text.getGravity());
            // the tree serialises with the bound values; the blank keys (JsonAttribute, ViewNode STRINGS) collapse into ""
            JSONObject json = Apptimize.views.nodes.nodes.get(a.text).toJson();
            // The serialised value holds the original's END bits, not the variant's.
            assertEquals(original & END, json.getJSONArray("").getJSONObject(0).getInt(""));
        }
    }

    @Test
    public void appSetterBecomesTheOriginalAndLeavingNodeIsRestored() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            Apptimize.views.nodes.getAttributeReader().registerAndBind(ViewBinding.create("end", ValueSource.of(new ViewSource()), new IntegerConverter(), TextGravity.END));
            Screen a = Robolectric.buildActivity(Screen.class).setup().get();
            Apptimize.views.show(change("end", END));
            ShadowLooper.idleMainLooper();
            // The setter is called through HookEngine, so the SDK sees the app's own call. The
            // applied variant value stays, and the app's value is taken as the new original.
            HookEngine.call(TextView.class.getMethod("setGravity", int.class), a.text, Gravity.LEFT);
            ShadowLooper.idleMainLooper();
            assertEquals(END, a.text.getGravity() & END);
            ((ViewGroup) a.text.getParent()).removeView(a.text);
            ShadowLooper.idleMainLooper();
            // Idled twice, so work posted during the first pass also runs.
            ShadowLooper.idleMainLooper();
            // The app's LEFT comes back, plus TOP, which TextView adds when a gravity has no
            // vertical part.
            assertEquals(Gravity.LEFT | Gravity.TOP, a.text.getGravity());
        }
    }

    /**
     * A ListView over three strings with simple_list_item_1, so each row is a TextView.
     */
    public static class ListScreen extends Activity {
        ListView list;
        @Override
        protected void onCreate(Bundle b) {
            super.onCreate(b);
            list = new ListView(this);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
            setContentView(list);
        }
    }

    /** Binds "highlight" to TextView's highlight colour, a JSON colour array. */
    static void bindHighlight() {
        // Only registered, not bound. The value is read as a JSON array, turned into an int by
        // ColorConverter, and applied through TextView's highlightColor property.
        Apptimize.views.nodes.getAttributeReader().register(ViewBinding.create("highlight", new JsonAttribute<>(JSONArray.class),
                new ColorConverter(), TypeUtils.<Integer, TextView>createProperty(TextView.class, int.class, "highlightColor")));
    }

    @Test
    public void adapterChildrenMatchByPositionWithConvertedColour() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            bindHighlight();
            ListScreen a = Robolectric.buildActivity(ListScreen.class).setup().get();
            ShadowLooper.idleMainLooper();
            // The last step picks a child by position: index 1 is the second row, "b".
            JSONArray path = new JSONArray("[{},{},{\"class\":\"android.widget.FrameLayout\"},{\"class\":\"android.widget.ListView\"},{\"index\":1}]");
            Apptimize.views.show(Collections.singletonList(new ExperimentRecord(new JSONObject().put("path", path)
                    .put("property", "highlight").put("value", new JSONArray("[255,0,0,255]")))));
            ShadowLooper.idleMainLooper();
            assertEquals(Color.RED, ((TextView) a.list.getChildAt(1)).getHighlightColor());
            // The first row is not touched, so the index matched exactly one child.
            assertNotEquals(Color.RED, ((TextView) a.list.getChildAt(0)).getHighlightColor());
        }
    }

    @Test
    public void colourThatReadsBackOtherwiseSettlesAndItsOriginalAlphaComesBack() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            bindHighlight();
            Screen a = Robolectric.buildActivity(Screen.class).setup().get();
            // The app's colour has alpha 0x66, which must survive the variant.
            a.text.setHighlightColor(0x66475d92);
            ShadowLooper.idleMainLooper();
            Apptimize.views.show(change("highlight", new JSONArray("[1,2,3]"))); // reads back as [1,2,3,255]
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Runs at most 500 tasks one at a time, so work that kept reposting itself would stop
            // here instead of hanging the test.
            for (int i = 0; i < 500 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            // An idle queue shows that the mismatch between the set and read-back colour did not
            // keep the loop going.
            assertTrue(looper.isIdle());
            // Color.rgb makes the colour opaque, alpha 255.
            assertEquals(Color.rgb(1, 2, 3), a.text.getHighlightColor());
            Apptimize.views.show(Collections.<ExperimentRecord>emptyList());
            ShadowLooper.idleMainLooper();
            // Withdrawing the change brings back the whole original colour, alpha 0x66 included.
            assertEquals(0x66475d92, a.text.getHighlightColor());
        }
    }

    @Test
    public void convertersAndPropertiesRoundTrip() throws Exception {
        ColorConverter colour = new ColorConverter();
        // Three components convert to an opaque colour.
        assertEquals(Color.rgb(1, 2, 3), (int) colour.convert(new JSONArray("[1,2,3]")));
        // Converting back always yields four entries, with alpha last.
        assertEquals("[1,2,3,255]", colour.reverse(Color.rgb(1, 2, 3)).toString());
        try {
            // A one-element array is rejected with ApplyException.
            colour.convert(new JSONArray("[1]"));
            fail();
        } catch (ApplyException expected) {
        }
        // Conversion to an integer truncates: 7.9 becomes 7.
        assertEquals(7, (int) new IntegerConverter().convert(7.9));

        DrawableInsets insets = DrawableInsets.fromJson(new JSONObject("{\"\":{\"\":4}}"));
        ColorDrawable inner = new ColorDrawable(Color.RED);
        Drawable wrapped = insets.wrapDrawable(inner);
        // Wrapping puts the inner drawable inside an InsetDrawable, and unwrapping gives back the
        // same object.
        assertTrue(wrapped instanceof InsetDrawable);
        assertSame(inner, DrawableInsets.unwrapDrawable(wrapped));
        JSONObject out = new JSONObject();
        DrawableInsets.fromDrawable(wrapped).toJson(out);
        // Insets read back from the wrapped drawable write out the 4 they were built with.
        assertEquals(4, out.getJSONObject("").getInt(""));
        JSONObject none = new JSONObject();
        DrawableInsets.fromDrawable(inner).toJson(none);
        // A drawable that was never wrapped writes no keys at all.
        assertEquals(0, none.length());
        // equal view keys are one key in a hash set
        assertEquals(1, new HashSet<>(Arrays.asList(new AttributeSet(TestDocs.map("class", "x")), new AttributeSet(TestDocs.map("class", "x")))).size());

    }
}
