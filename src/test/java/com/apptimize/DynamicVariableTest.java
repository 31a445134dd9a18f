/*
 * Tests for getVariableValue on ApptimizeVar. With no experiment the default comes back; once
 * Experiments.G7 is given, the variant's value comes back and t7 is marked participated. A type or
 * code-block mismatch returns the default, adds one ERROR_VALUE record and leaves participation
 * unchanged; errorValues() counts those records in the log.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A dynamic variable gives the variant's value, else its default; mismatches are reported as ERROR_VALUE. */
@RunWith(RobolectricTestRunner.class)
public class DynamicVariableTest {
    private static long errorValues() {
        // the record goes to the editor sink, which logs what it cannot send yet
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(EventType.ERROR_VALUE.name())).count();
    }

    @Test
    public void givesTheVariantValueOrTheDefault() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            // Before any experiment, the default 5 is returned.
            assertEquals(5, (int) sdk.api.getVariableValue(new ApptimizeVar<>("v", "int", 5, null)));
            Experiments.give(sdk, Experiments.G7);
            assertFalse(sdk.api.getTests().get("t7").userHasParticipated());
            // Reading the variant value is what marks t7 participated, as the check just before
            // shows.
            assertEquals(9, (int) sdk.api.getVariableValue(new ApptimizeVar<>("v", "int", 5, null)));
            assertTrue(sdk.api.getTests().get("t7").userHasParticipated());
            // "loc" yields its default 5, while "cb" under code block p1 yields the variant's 3,
            // with no error recorded.
            assertEquals(5, (int) sdk.api.getVariableValue(new ApptimizeVar<>("loc", "int", 5, null)));
            assertEquals(3, (int) sdk.api.getVariableValue(new ApptimizeVar<>("cb", "int", 5, "p1")));
            assertEquals(0, errorValues());
        }
    }

    @Test
    public void mismatchesGiveTheDefaultRecordAnErrorAndDoNotEnroll() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            Experiments.give(sdk, Experiments.G7);
            // The log is cleared so that errorValues counts only this test's records, one more per
            // mismatch.
            ShadowLog.clear();
            // Asking for "v" as a string, where the variant's value was read as an int in the
            // other test, returns the default "d".
            assertEquals("d", sdk.api.getVariableValue(new ApptimizeVar<>("v", "string", "d", null)));
            assertEquals(1, errorValues());
            assertEquals(5, (int) sdk.api.getVariableValue(new ApptimizeVar<>("v", "int", 5, "p1"))); // not a code-block variant
            assertEquals(2, errorValues());
            assertEquals(5, (int) sdk.api.getVariableValue(new ApptimizeVar<>("cb", "int", 5, "p2"))); // another code block
            assertEquals(3, errorValues());
            assertFalse(sdk.api.getTests().get("t7").userHasParticipated());
        }
    }
}
