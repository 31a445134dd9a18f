/*
 * Checks what the public API reports about enrolled tests, instant updates and attributes by
 * session. It also checks that experiments-processed listeners run on the main thread, in the
 * order they were added, until they are removed. Both tests start a TestSdk, feed experiments in
 * through Experiments.give, and close the SDK when the try block ends.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the API tells of enrolled tests and instant updates, and the experiments-processed listeners. */
@RunWith(RobolectricTestRunner.class)
public class TestInfoTest {
    @Test
    public void describesTheEnrolledTestsAndInstantUpdates() throws Exception {
        // A fresh SDK reports no enrolled tests before any experiment is given.
        try (TestSdk sdk = new TestSdk()) {
            assertTrue(sdk.api.getTests().isEmpty());
            // Besides G7, gives a group with id 9 named g9 that carries an instant-update value
            // "iu" and a count of 2.
            Experiments.give(sdk, Experiments.G7, "{id:9,name:'g9',instantUpdateValue:'iu',count:2,variants:[{name:'w',type:'string',value:'x'}]}");
            // The enrolled tests are keyed by name, t7 and t9, not by id.
            assertEquals(new HashSet<>(Arrays.asList("t7", "t9")), sdk.api.getTests().keySet());
            ApptimizeTestInfo info = sdk.api.getTests().get("t7");
            assertEquals(Long.valueOf(7), info.getTestId());
            assertEquals("var7", info.getEnrolledVariantName());
            assertNotNull(info.getTestEnrolledDate());
            // Enrollment alone is not participation.
            assertFalse(info.userHasParticipated());
            sdk.api.getVariableValue(new ApptimizeVar<>("v", "int", 5, null));
            // Reading a variable is what marks test 7 as participated.
            assertTrue(sdk.api.getTests().get("t7").userHasParticipated());

            ApptimizeInstantUpdateOrWinnerInfo update = sdk.api.getInstantUpdates().get("g9");
            assertTrue(update.isInstantUpdate());
            assertEquals("iu", update.getInstantUpdateValue());
            assertEquals(2, update.getCount());
            // Attributes by session are keyed by the Long test ids 7 and 9, and the entry for 7
            // holds the test name among its values.
            assertEquals(new HashSet<>(Arrays.asList(7L, 9L)), sdk.api.getAttributesBySession().keySet());
            assertTrue(sdk.api.getAttributesBySession().get(7L).containsValue("t7"));
        }
    }

    @Test
    public void processedListenersHearOnTheMainThreadUntilRemoved() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            Experiments.give(sdk, Experiments.G7);
            List<String> heard = new ArrayList<>();
            Apptimize.OnExperimentsProcessedListener first = () -> heard.add("first " + Experiments.onMain());
            sdk.api.addExperimentsProcessedListener(first);
            sdk.api.addExperimentsProcessedListener(() -> heard.add("second " + Experiments.onMain()));
            // The attribute is set from a background thread, yet the listeners must still report
            // being on the main thread.
            new Thread(() -> sdk.api.setAttribute(EventNames.CUSTOM, "a", 1)).start();
            // await idles the main looper, which is where the listeners' calls are run.
            assertTrue(TestDocs.await(() -> heard.size() == 2));
            // Listeners are called in the order they were added.
            assertEquals(Arrays.asList("first true", "second true"), heard);
            sdk.api.removeExperimentsProcessedListener(first);
            // After first is removed, only the second listener hears this change. settle lets the
            // queued work finish before the list is checked.
            sdk.api.setAttribute(EventNames.CUSTOM, "a", 2);
            Experiments.settle();
            assertEquals(Arrays.asList("first true", "second true", "second true"), heard);
        }
    }
}
