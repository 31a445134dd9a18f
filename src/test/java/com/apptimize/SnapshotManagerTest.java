/*
 * Applies documents through the SDK's store and checks what SnapshotManager, as its engine, makes
 * of them. enqueue blocks until the store has processed a document, so later reads see its result.
 * Then color reads the current value of the "color" variable. The tests cover attribute targeting
 * and re-evaluation when an attribute changes, range buckets and forced tests, parameters from
 * config parts whose conditions hold, and a pushed override that shadows base documents until it
 * is cleared.
 */
package com.apptimize;

import static com.apptimize.TestDocs.attr;
import static com.apptimize.TestDocs.await;
import static com.apptimize.TestDocs.doc;
import static com.apptimize.TestDocs.group;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SnapshotManager, as the store's engine, applies documents: targeting, variant picks, snapshot and source. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotManagerTest {
    /**
     * Builds a group with the given id and a single string variable "color" set to value.
     */
    static ExperimentGroup colorGroup(long id, String value, Condition... conditions) throws Exception {
        return group("{id:" + id + ",variants:[{name:'color',type:'string',value:'" + value + "'}]}", conditions);
    }

    /**
     * Waits up to 5 seconds for the store's completion callback. The assert fails if the callback
     * never ran, so assertions after it see the processed document.
     */
    static void enqueue(ApptimizeStore store, ExperimentConfig doc) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        store.processAssignmentWithCallback(doc, "u", null, new TaggedRunnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Null when the store holds no "color" variable, for example when no group enrolled.
     */
    static Object color(ApptimizeStore store) {
        Variant v = store.getVariable("color");
        return v == null ? null : v.getValue();
    }

    @Test
    public void documentIsAppliedThroughTheStore() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            ApptimizeStore store = sdk.store();
            AtomicInteger processed = new AtomicInteger();
            // Counts each time the store finishes processing, so re-evaluation after an attribute
            // change shows up as a second count.
            store.addExperimentsProcessedListener(processed::incrementAndGet);
            ExperimentConfig doc = doc(2, group("{id:7,variants:[{name:'color',type:'string',value:'blue'},{name:'checkout',method:'fast'}]}",
                    attr("plan", Operator.EQUALS, "pro")));
            enqueue(store, doc);
            // The current state's action is the very document just enqueued.
            assertSame(doc, store.getCurrentState().getAction());
            assertTrue("a new document reaches the listeners", await(() -> processed.get() == 1));
            assertNull("the rule is undetermined without the attribute", color(store));

            // Setting the attribute makes the store reprocess the same document, giving the second
            // count and the "blue" value.
            sdk.api.setAttribute(EventNames.CUSTOM, "plan", "pro");
            assertTrue(await(() -> processed.get() == 2));
            assertEquals("blue", color(store));
            assertEquals(Collections.singleton(7L), store.getEnrolledIds());
            final StringBuilder ran = new StringBuilder();
            assertNull(sdk.api.runTestByName("checkout", new ApptimizeTest() {
                @Override
                public void baseline() {
                    ran.append("baseline");
                }

                // The checkout variant names the method "fast", so runTestByName calls it rather
                // than baseline.
                public void fast() {
                    ran.append("fast");
                }
            }));
            assertEquals("fast", ran.toString());

            // a document of the same version for the same request is kept, not applied
            enqueue(store, doc(2, colorGroup(7, "red")));
            assertEquals("blue", color(store));
        }
    }

    @Test
    public void targetingPicksOneVariantPerTest() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            ApptimizeStore store = sdk.store();
            // The user's bucket for test 7. With bucket 40, low covers 0 up to 41 and holds the
            // user, while high starts at 41 and does not.
            int bucket = new Counter("test-key", null, null).bucketFor(7);
            ExperimentGroup low = group("{id:7,rangeStart:0,rangeEnd:" + (bucket + 1) + ",variants:[{name:'color',value:'low'}]}");
            ExperimentGroup high = group("{id:7,rangeStart:" + (bucket + 1) + ",variants:[{name:'color',value:'high'}]}");
            // Only the high group is sent, so nothing enrolls and color stays null.
            enqueue(store, doc(1, high));
            assertNull("outside the group's range", color(store));
            enqueue(store, doc(2, high, low));
            assertEquals("low", color(store));
            assertEquals(Collections.singleton(7L), store.getState().getIds());

            // the document's own targeting gates every group
            ExperimentConfig gated = doc(3, Collections.singletonList(attr("plan", Operator.IS_TRUE, null)),
                    Collections.<ConfigPart>emptyList(), Arrays.asList(colorGroup(9, "gated")),
                    Collections.<Variant>emptyList(), Collections.<com.apptimize.Test>emptyList());
            // The document condition tests an attribute that was never set, so no group enrolls
            // and the ids stay empty.
            enqueue(store, gated);
            assertTrue(store.getState().getIds().isEmpty());
            assertNull(color(store));

            // forced tests: only enabled ids enroll
            enqueue(store, doc(4, colorGroup(11, "eleven"), group("{id:12,variants:[{name:'size',value:1}]}")));
            assertEquals(2, store.getState().getIds().size());
            store.enableTest(12L);
            assertTrue(await(() -> store.getState().getIds().equals(Collections.singleton(12L))));
        }
    }

    @Test
    public void sdkParametersOfPartsWhoseTargetingHolds() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            ApptimizeStore store = sdk.store();
            // A config part that carries a URL template and holds only when plan equals "pro".
            ConfigPart part = TestDocs.with(ConfigPart.fromJson(new JSONObject("{parameters:{properties:{img:'http://h/x'}}}"), null),
                    "conditions", Collections.singletonList(attr("plan", Operator.EQUALS, "pro")));
            ExperimentConfig doc = doc(1, Collections.<Condition>emptyList(), Collections.singletonList(part),
                    Arrays.asList(colorGroup(7, "blue")), Collections.<Variant>emptyList(), Collections.<com.apptimize.Test>emptyList());
            enqueue(store, doc); // the part's rule is undetermined: its parameters are not taken
            assertEquals("blue", color(store));
            // No template is taken while the part's condition is undetermined.
            assertTrue(store.buildSnapshot().getConfig().getUrlTemplates().isEmpty());
            sdk.api.setAttribute(EventNames.CUSTOM, "plan", "pro");
            // Once the attribute is set, the part's condition holds and its template appears in
            // the snapshot.
            assertTrue(await(() -> "http://h/x".equals(store.buildSnapshot().getConfig().getUrlTemplates().get("img"))));
        }
    }

    @Test
    public void remoteOverrideFallsBackToTheBaseDocument() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            ApptimizeStore store = sdk.store();
            ExperimentConfig base = doc(2, colorGroup(7, "base"));
            enqueue(store, base);
            ExperimentConfig pushed = doc(1, colorGroup(8, "pushed"));
            // The pushed document has version 1, below the base's 2, and still replaces it, so an
            // override is not compared by version.
            store.handleAssignment(pushed);
            assertTrue(await(() -> "pushed".equals(color(store))));
            assertSame(pushed, store.getCurrentState().getAction());

            // while overridden, a new base document is only kept
            ExperimentConfig newer = doc(5, colorGroup(9, "newer"));
            // Base version 5 is stored but not applied while the override stands.
            enqueue(store, newer);
            assertEquals("pushed", color(store));

            // a malformed pushed map is refused; none reverts to the base document
            SnapshotManager engine = TestDocs.field(store, "engine");
            // A map that is not a valid document is refused, and the override stays in place.
            engine.onConfigReceived(Collections.<Object, Object>singletonMap("", 4));
            assertSame(pushed, store.getCurrentState().getAction());
            // Null clears the override, so the store applies the latest kept base document,
            // version 5, not the first one.
            engine.onConfigReceived(null);
            assertTrue(await(() -> "newer".equals(color(store))));
            assertSame(newer, store.getCurrentState().getAction());
            assertEquals(Collections.singleton(9L), store.getState().getIds());
        }
    }
}
