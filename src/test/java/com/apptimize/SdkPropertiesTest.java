/*
 * Checks how ApptimizeManager2 reads and validates SDK properties. A fresh SDK's properties give
 * no refresh interval, platform or logging flag, and debug mode is off. A padded interval is
 * trimmed and raised to a 3000 floor, while a "true" value turns logging, testing mode and debug
 * mode on together. A non-numeric value makes both interval readers throw SdkException, and
 * validation rejects any key outside the allowed set.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SDK properties. Every allowed key is a blank hidden string, so each reader reads the one key "".
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPropertiesTest {
    /**
     * Passes only when the call throws SdkException. A normal return reaches fail(), and any other
     * exception escapes and fails the test.
     */
    private static void assertRejected(Runnable call) {
        try {
            call.run();
            fail();
        } catch (SdkException expected) {
        }
    }

    @Test
    public void propertiesAreTrimmedAndReadWithTheIntervalFloor() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            Properties properties = sdk.api.getProperties();
            assertNull(ApptimizeManager2.getRefreshInterval(properties));
            assertNull(ApptimizeManager2.getPlatform(properties));
            assertNull(ApptimizeManager2.getLoggingEnabled(properties));
            assertFalse(ApptimizeManager2.isDebugMode(properties));

            // " 100 " is trimmed to 100, which is below the floor, so the read gives 3000. The
            // later 5000 is above the floor and comes back unchanged.
            properties.setProperty("", " 100 ");
            ApptimizeManager2.validateProperties(properties);
            assertEquals(Long.valueOf(3000), ApptimizeManager2.getRefreshInterval(properties));
            properties.setProperty("", "5000");
            assertEquals(Long.valueOf(5000), ApptimizeManager2.getRefreshInterval(properties));
            properties.setProperty("", "true");
            assertTrue(ApptimizeManager2.getLoggingEnabled(properties));
            // One value answers all three boolean readers, so a single "true" switches logging,
            // testing and debug mode on together.
            assertTrue(ApptimizeManager2.isTestingMode(properties));
            assertTrue(ApptimizeManager2.isDebugMode(properties));
        }
    }

    @Test
    public void anUnknownKeyOrABadNumberIsRejected() {
        Properties properties = new Properties();
        properties.setProperty("", "soon");
        // Validation checks only the keys, so "soon" under an allowed key passes here; the numeric
        // readers are what reject it.
        ApptimizeManager2.validateProperties(properties);
        assertRejected(() -> ApptimizeManager2.getRefreshInterval(properties));
        assertRejected(() -> ApptimizeManager2.getUploadInterval(properties));
        properties.setProperty("refresh", "5000");
        // "refresh" is not in the allowed set, so validation throws even though its value is a
        // valid number.
        assertRejected(() -> ApptimizeManager2.validateProperties(properties));
    }
}
