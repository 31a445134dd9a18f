/*
 * Checks that events and metrics recorded through the API and the store reach four places: the
 * metrics tracker's per-test values, the results tracker's pending list, registered event sinks
 * and the pending file on disk. It also checks that a null name throws and that nothing is tracked
 * once the SDK is disabled. listen registers a sink that records each event as "id:data".
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events and metrics reach the metrics and results trackers and the event sinks, and are saved. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Only events tracked after the sink is added appear in the returned list. Timestamps are
     * ignored.
     */
    private static List<String> listen(TestSdk sdk) {
        List<String> heard = new ArrayList<>();
        sdk.store().addTrackingListener(new EventSink() {
            @Override
            public void onEvent(String id, EventData data, Map<String, Object> metadata) {
                // Relies on EventData's string form, giving entries such as "e:METRIC".
                heard.add(id + ":" + data);
            }

            @Override
            public void onTimestamp(long testId) {
            }
        });
        return heard;
    }

    @Test
    public void eventsAndMetricsReachTheTrackersSinksAndStorage() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            Experiments.give(sdk, Experiments.G7);
            sdk.api.getVariableValue(new ApptimizeVar<>("v", "int", 5, null)); // enrolls in test 7
            List<String> heard = listen(sdk);
            sdk.api.trackEvent("e", EventData.METRIC, new HashMap<String, Object>());
            sdk.api.trackEvent("p", EventData.PASSIVE, new HashMap<String, Object>());
            sdk.api.recordMetric("m", 2);
            sdk.api.recordMetric("m", 2);
            sdk.api.recordMetricValue("mv", 3);
            sdk.api.recordMetricValue("mv", 3);
            sdk.store().recordEvent("re");
            sdk.store().trackCountedEvent("tc");
            sdk.store().logEventData("ld", new HashMap<String, Object>());

            // Metric values are kept per enrolled test id, here 7.
            Map<String, Double> metrics = sdk.store().metricsTracker.snapshot().getRecordsById().get(7L).values;
            Map<String, Double> expected = new HashMap<>();
            expected.put("e", 1.0);
            // recordMetric adds up: two calls of 2 give 4.0.
            expected.put("m", 4.0);
            // recordMetricValue keeps the value instead of adding: two calls of 3 give 3.0.
            expected.put("mv", 3.0);
            expected.put("re", 1.0);
            expected.put("tc", 1.0);
            assertEquals(expected, metrics); // a passive event counts no metric
            // Sinks hear every API and store call in order, passive ones included, but the
            // logEventData call is not among them.
            assertEquals(Arrays.asList("e:METRIC", "p:PASSIVE", "m:METRIC", "m:METRIC", "mv:METRIC", "mv:METRIC", "re:METRIC", "tc:METRIC"), heard);
            // The pending results hold every name, including the passive event and the logged data
            // that the metrics and sinks left out.
            assertTrue(sdk.store().resultsTracker.getPending().stream().map(entry -> entry.get("name")).collect(Collectors.toList())
                    .containsAll(Arrays.asList("e", "p", "m", "mv", "re", "tc", "ld")));

            // Opens the same "pending" file in the SDK's private directory that the store writes
            // to.
            StorageProvider saved = new StorageProvider(new File(sdk.app.getDir(Apptimize.simpleName, Context.MODE_PRIVATE), "pending"));
            // String.valueOf turns a null load into the text "null", so the check just fails and
            // the poll keeps going.
            assertTrue(TestDocs.await(() -> String.valueOf(saved.load()).contains("\"ld\""))); // saved once marked dirty
        }
    }

    @Test
    public void aNamelessEventOrAStoppedSdkTracksNothing() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            List<String> heard = listen(sdk);
            // The baseline is taken after the start, whose own work may already have queued
            // results.
            int pending = sdk.store().resultsTracker.getPending().size();
            try {
                // A null name throws before anything is tracked, so the sink and pending list stay
                // unchanged.
                sdk.api.trackEvent(null, EventData.METRIC, new HashMap<String, Object>());
                fail();
            } catch (NullPointerException expected) {
            }
            // After disable, the following calls through both the API and the store track nothing:
            // no sink call and no new pending entry.
            Apptimize.disable();
            sdk.api.trackEvent("e", EventData.METRIC, new HashMap<String, Object>());
            sdk.api.recordMetric("m", 1);
            sdk.api.recordMetricValue("mv", 1);
            sdk.store().logEventData("ld", new HashMap<String, Object>());
            assertEquals(0, heard.size());
            assertEquals(pending, sdk.store().resultsTracker.getPending().size());
        }
    }
}
