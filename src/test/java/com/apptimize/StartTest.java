package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start builds the SDK's parts and joins them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void setupJoinsTheParts() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            assertSame(sdk.api, Apptimize.instance);
            assertNotNull(Apptimize.sessionCache);
            assertNotNull(Apptimize.environment.getManager());
            assertEquals(sdk.api.getInstallId(), sdk.api.getUserKey());
            assertSame(sdk.api, Apptimize.setup(sdk.app, "other", new ApptimizeOptions()));
        }
    }

    /** With nothing served, the start waits out its timeout and the metadata latch stays closed. */
    @Test
    public void setupWaitsForMetadataThatDoesNotCome() throws Exception {
        long start = System.currentTimeMillis();
        try (TestSdk sdk = new TestSdk(new ApptimizeOptions().setUpdateMetaDataTimeout(700L))) {
            assertTrue(System.currentTimeMillis() - start >= 700);
            assertEquals(1, Apptimize.metadataLatch.getCount());
        }
    }

    /** A variants document served from the start is applied before the start returns: the first reads see it. */
    @Test
    public void setupReturnsOnceTheServedVariantsAreApplied() throws Exception {
        String variants = "{\"\":3,\"names\":[\"app\"],\"variants\":[{\"name\":\"t\",\"method\":\"variant1\"},"
                + "{\"name\":\"v\",\"type\":\"int\",\"value\":7}]}";
        try (TestSdk sdk = new TestSdk(new ApptimizeOptions().setUpdateMetaDataTimeout(5000L), variants)) {
            assertEquals(7, (int) sdk.api.getVariableValue(new ApptimizeVar<>("v", "int", 2, null)));
            CodeBlockTest.Block block = new CodeBlockTest.Block();
            assertNull(sdk.api.runTestByName("t", block));
            assertEquals("v1;", block.ran.toString());
            assertEquals(0, Apptimize.metadataLatch.getCount());
        }
    }
}
