/*
 * Robolectric tests that drive the SDK through TestSdk's api. The first checks that attributes
 * read back from the namespace they were written to, and that each effective change causes one
 * targeting refresh, heard as "processed". The second checks that a new user id unenrolls,
 * refreshes and re-enrolls, empties USER_PROFILE and keeps custom attributes.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Attributes by namespace, and the user id, whose change unenrolls, resets the user's namespaces and refreshes targeting. */
@RunWith(RobolectricTestRunner.class)
public class AttributesTest {
    @Test
    public void attributesAreKeptByNamespaceAndAChangeRefreshesTargeting() throws Exception {
        // The SDK is closed when the block ends, also when an assertion fails.
        try (TestSdk sdk = new TestSdk()) {
            Experiments.give(sdk, Experiments.G7);
            // Listening starts after give, so the three entries checked below come from the three
            // attribute calls, one "processed" each.
            List<String> heard = Experiments.listen(sdk);
            sdk.api.setAttribute(EventNames.CUSTOM, "a", "b");
            sdk.api.setAttributes(EventNames.USER_PROFILE, TestDocs.map("p", 1, "q", 2));
            sdk.api.applyAttributes(TestDocs.map("d", 3));
            assertEquals("b", sdk.api.getAttribute("a"));
            assertEquals(TestDocs.map("p", 1, "q", 2), sdk.api.getAttributes(EventNames.USER_PROFILE));
            // applyAttributes takes no namespace and its keys land in PREDEFINED, as this read
            // shows.
            assertEquals(3, sdk.api.getScopedAttribute(EventNames.PREDEFINED, "d"));
            Experiments.settle();
            assertEquals(Arrays.asList("processed", "processed", "processed"), heard);

            heard.clear();
            sdk.api.setAttribute(EventNames.CUSTOM, "a", "b"); // unchanged: no refresh
            sdk.api.setAttribute(EventNames.CUSTOM, "a", null);
            sdk.api.clearAttributes(EventNames.USER_PROFILE);
            assertNull(sdk.api.getAttribute("a"));
            assertEquals(Collections.emptyMap(), sdk.api.getAttributes(EventNames.USER_PROFILE));
            Experiments.settle();
            // Two refreshes: one for removing "a" and one for clearing USER_PROFILE; the unchanged
            // set added none.
            assertEquals(Arrays.asList("processed", "processed"), heard);
        }
    }

    @Test
    public void aNewUserIdUnenrollsResetsTheUsersNamespacesAndRefreshes() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            String installId = sdk.api.getInstallId();
            // Before any setUserId, the user key falls back to the install id.
            assertEquals(installId, sdk.api.getUserKey());
            Experiments.give(sdk, Experiments.G7);
            sdk.api.setAttribute(EventNames.CUSTOM, "c", 1);
            sdk.api.setAttribute(EventNames.USER_PROFILE, "p", 1);
            Experiments.settle();
            // Listening starts only after the setup has settled, so heard holds only what the id
            // change causes.
            List<String> heard = Experiments.listen(sdk);

            sdk.api.setUserId("u1");
            Experiments.settle();
            // The order is: unenroll from t7 with reason CUSTOMER_USER_ID_CHANGED, then one
            // refresh, then enroll again as u1.
            assertEquals(Arrays.asList("unenrolled t7 null CUSTOMER_USER_ID_CHANGED true", "processed", "enrolled t7 u1 true"), heard);
            assertEquals("u1", sdk.api.getUserKey());
            assertEquals(installId, sdk.api.getInstallId());
            assertEquals(1, sdk.api.getAttribute("c"));
            // Custom attributes survive the user change, while the user-profile namespace is
            // emptied.
            assertTrue(sdk.api.getAttributes(EventNames.USER_PROFILE).isEmpty());

            heard.clear();
            sdk.api.setUserId("u1"); // the same user: nothing happens
            Experiments.settle();
            assertEquals(Collections.emptyList(), heard);
            sdk.api.setUserId(null);
            // Passing null returns the user key to the install id.
            assertEquals(installId, sdk.api.getUserKey());
        }
    }
}
