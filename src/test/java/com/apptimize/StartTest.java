package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the start builds the SDK's parts and joins them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void setupJoinsTheParts() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            assertSame(sdk.api, Apptimize.h);
            assertNotNull(Apptimize.c);
            assertNotNull(Apptimize.environment.getManager());
            assertEquals(sdk.api.getInstallId(), sdk.api.getUserKey());
            assertSame(sdk.api, Apptimize.setup(sdk.app, "other", new ApptimizeOptions()));
        }
    }

    /** The store's first results open the metadata latch at once: the start does not wait out its timeout. */
    @Test
    public void setupStopsWaitingWhenResultsAreApplied() throws Exception {
        try (TestSdk sdk = new TestSdk(new ApptimizeOptions().setUpdateMetaDataTimeout(700L))) {
            assertEquals(0, Apptimize.metadataLatch.getCount());
        }
    }
}
