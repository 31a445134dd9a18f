/*
 * Runs a started SDK through the store's forced-test calls, enabling, disabling and clearing test
 * ids, with Experiments.settle after each call so re-evaluation and the listener callbacks finish.
 * After each step it compares the store's own enrolled set with the current state's set and with
 * the enrolledIds array saved in the "source" file under the SDK's private directory. A second
 * test checks that saveRuntimeInfo writes the session and install ids into that state once a
 * document exists.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Forced (enabled) tests are kept in the stored experiment source and used by the next refresh. */
@RunWith(RobolectricTestRunner.class)
public class ForcedTestsTest {
    /**
     * An unordered set, so the comparisons ignore order.
     */
    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void forcedTestsAreStoredAndNarrowTheNextRefresh() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            ApptimizeStore store = sdk.store();
            store.enableTest(8L); // before any document: kept for the first one
            assertNull(store.getCurrentState());
            // Both groups arrive, but the forced id narrows enrollment to test 8 alone.
            Experiments.give(sdk, Experiments.G7, Experiments.G8);
            assertEquals(ids(8L), store.getEnrolledIds());
            assertEquals(ids(8L), store.getCurrentState().getEnrolledIds());
            // The file the store persists its experiment source to.
            File saved = new File(sdk.app.getDir(Apptimize.simpleName, Context.MODE_PRIVATE), "source");
            assertEquals("[8]", new StorageProvider(saved).load().getJSONArray("enrolledIds").toString());

            List<String> heard = Experiments.listen(sdk);
            // With nothing forced, the store's set returns to both tests while the current state's
            // set is empty, and the listener hears t7 enroll.
            store.disableTest(8L);
            Experiments.settle();
            assertEquals(ids(7L, 8L), store.getEnrolledIds());
            assertEquals(ids(), store.getCurrentState().getEnrolledIds());
            // Forcing 7 alone drops t8, which is reported with reason OTHER.
            store.enableTest(7L);
            Experiments.settle();
            assertEquals(ids(7L), store.getEnrolledIds());
            assertEquals(ids(7L), store.getCurrentState().getEnrolledIds());
            store.clearEnabledTests();
            Experiments.settle();
            assertEquals(ids(7L, 8L), store.getEnrolledIds());
            assertEquals(ids(), store.getCurrentState().getEnrolledIds());
            assertEquals("[]", new StorageProvider(saved).load().getJSONArray("enrolledIds").toString());
            // Each step is heard as a processed event followed by its enrollment change, with a
            // null user id and always on the main looper.
            assertEquals(Arrays.asList("processed", "enrolled t7 null true", "processed", "unenrolled t8 null OTHER true", "processed", "enrolled t8 null true"), heard);
        }
    }

    @Test
    public void runtimeInfoStoresTheSessionInTheSource() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            sdk.store().saveRuntimeInfo(); // no source yet: nothing to store
            assertNull(sdk.store().getCurrentState());
            Experiments.give(sdk, Experiments.G7);
            sdk.store().saveRuntimeInfo();
            // The state's JSON carries the environment's session id under sessionId and the SDK's
            // install id under deviceId.
            SessionHolder session = Apptimize.environment.getSessionHolder();
            assertEquals(session.getSessionId(), sdk.store().getCurrentState().toJson().getString("sessionId"));
            assertEquals(sdk.api.getInstallId(), sdk.store().getCurrentState().toJson().getString("deviceId"));
        }
    }
}
