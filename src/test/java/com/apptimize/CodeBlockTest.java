/*
 * Tests for code-block experiments. runTestByName calls the ApptimizeTest method named by the
 * variant and calls baseline() when no variant method can be run. A RuntimeException from the
 * chosen method is returned rather than thrown. Block records each call in ran, so the tests can
 * read which methods ran and in what order; run listeners and participation are checked alongside.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Code-block tests run the variant's method, fall back to baseline() and tell the run listeners. */
@RunWith(RobolectricTestRunner.class)
public class CodeBlockTest {
    /**
     * Each method appends a tag to ran, so a test can tell which path was taken; boom throws to
     * show that the exception is handed back.
     */
    public static class Block extends ApptimizeTest {
        final StringBuilder ran = new StringBuilder();

        @Override
        public void baseline() {
            ran.append("base;");
        }

        public void variant1() {
            ran.append("v1;");
        }

        public void checked() throws Exception {
            ran.append("checked;");
        }

        public void boom() {
            throw new IllegalStateException("boom");
        }
    }

    @Test
    public void runsTheVariantAndTellsTheRunListenersOnTheMainThread() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            Experiments.give(sdk, Experiments.G7);
            List<String> heard = new ArrayList<>();
            // Each experiment-run entry also records whether the listener ran on the main thread.
            sdk.api.addExperimentRunListener((test, variant, first) -> heard.add(test + "/" + variant + "/" + first + "/" + Experiments.onMain()));
            sdk.api.addTestRunListener((info, first) -> heard.add(info.getTestName() + "/" + first));
            Block block = new Block();
            // A run that reaches a variant method returns null because nothing was thrown.
            assertNull(sdk.api.runTestByName("t", block));
            assertNull(sdk.api.runTestByName("t", block));
            Experiments.settle();
            assertEquals("v1;v1;", block.ran.toString());
            // The first run reports first=true and YES to the test listener, the second false and
            // NO; both experiment-run callbacks ran on the main thread.
            assertEquals(Arrays.asList("t7/var7/true/true", "t7/YES", "t7/var7/false/true", "t7/NO"), heard);
            assertTrue(sdk.api.getTests().get("t7").userHasParticipated());
            assertTrue(sdk.store().metricsTracker.snapshot().getRecordsById().containsKey(7L)); // metrics now count for test 7
        }
    }

    @Test
    public void fallsBackToBaselineOrReturnsTheVariantsException() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            Block block = new Block();
            assertNull(sdk.api.runTestByName("chk", block)); // no experiment yet
            Experiments.give(sdk, Experiments.G7, Experiments.G8);
            assertNull(sdk.api.runTestByName("chk", block)); // declares a checked exception
            assertNull(sdk.api.runTestByName("gone", block)); // no such method
            assertNull(sdk.api.runTestByName("v", block)); // a variable, not a code-block variant
            // A null test name passed directly to ApptimizeManager2.runTest also falls back to
            // baseline.
            assertNull(ApptimizeManager2.runTest(block, null, "t", sdk.store()));
            // Five baseline runs, one for each of the five calls above.
            assertEquals("base;base;base;base;base;", block.ran.toString());
            // Falling back to baseline did not mark t8 as participated.
            assertFalse(sdk.api.getTests().get("t8").userHasParticipated());

            // The RuntimeException from boom is returned rather than thrown, and baseline does not
            // run in its place.
            RuntimeException thrown = sdk.api.runTestByName("boom", block);
            assertEquals("boom", thrown.getMessage());
            // runTestWithParams with the same block reaches boom too and returns the same
            // exception.
            assertEquals("boom", sdk.api.runTestWithParams(block, "boom", "boom").getMessage());
            assertEquals("base;base;base;base;base;", block.ran.toString());
            // Unlike the fallbacks, the run that threw counts as participation in t8.
            assertTrue(sdk.api.getTests().get("t8").userHasParticipated());

            ApptimizeTest failing = new ApptimizeTest() {
                @Override
                public void baseline() {
                    throw new UnsupportedOperationException("baseline");
                }
            };
            // When baseline itself throws, that exception is returned too.
            assertEquals("baseline", sdk.api.runTestByName("none", failing).getMessage());
        }
    }
}
