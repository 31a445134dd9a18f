/*
 * Checks how resource lists reach the store's user groups. Each list is a JSON object from the
 * stub server whose keys are the user ids. One test sends a document whose top variant names a
 * list under a store id. The other tests call RequestDispatcher directly: preload completes only
 * when its lists load, while preloadAllowingFailure completes even when a list's name has no URL
 * or the server fails. The store's groups are read through its private userGroups field.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A variant's resource lists are preloaded from the stub server; a failure aborts or is passed over as the policy says. */
@RunWith(RobolectricTestRunner.class)
public class ResourceListsTest {
    /**
     * Reads the private field by reflection; getDeclaredField throws NoSuchFieldException if the
     * field is absent.
     */
    static LogTags2 groups(TestSdk sdk) throws Exception {
        Field f = ApptimizeStore.class.getDeclaredField("userGroups");
        f.setAccessible(true);
        return (LogTags2) f.get(sdk.store());
    }

    /**
     * A completion callback that counts the latch down, so a test can wait for the preload or
     * check that it never finished.
     */
    static CompletionCallback callback(final CountDownLatch latch) {
        return new CompletionCallback() {
            public void run() { latch.countDown(); }
        };
    }

    /** A variant that names the lists; preloading it alone does not put their URLs into the store. */
    static ResourceVariant lists(String name) {
        // The URL fetched is the one each test registers under the same name in the store
        // provider's urls, as variantListsArePreloaded does before preloading.
        return new ResourceVariant("v", null, false, null, null, null, Collections.singletonMap(name, "/unused"));
    }

    @Test
    public void configListsOfASubStoreReachTheGroups() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            // The keys u3 become the group's members, and the value 0 plays no part in the set.
            sdk.server.put("/lists/c", "{\"u3\":0}");
            // A variant with store id s whose resources map list c to /lists/c.
            Variant variant = Variant.fromJson(new JSONObject("{name:'v',type:'string',value:'x',storeId:'s',resources:{c:'/lists/c'}}"), null);
            CountDownLatch done = new CountDownLatch(1);
            sdk.store().processAssignmentWithCallback(TestDocs.doc(1, Collections.<Condition>emptyList(), new ArrayList<ConfigPart>(),
                    new ArrayList<ExperimentGroup>(), Collections.singletonList(variant), new ArrayList<com.apptimize.Test>()), "hash", "etag",
                    new TaggedRunnable() {
                        public void run() { done.countDown(); }
                    });
            assertTrue(TestDocs.await(() -> done.getCount() == 0));
            // Once the document is processed, group c holds the single id from the list body.
            assertEquals(Collections.singletonMap("c", Collections.singleton("u3")), sdk.store().getUserGroups());
            // A toJson then fromJson round trip gives the same JSON, so the store id and resources
            // survive serialization.
            assertEquals(variant.toJson().toString(), Variant.fromJson(variant.toJson(), null).toJson().toString());
        }
    }

    @Test
    public void variantListsArePreloaded() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            LogTags2 groups = groups(sdk);
            sdk.server.put("/lists/a", "{\"u1\":0,\"u2\":0}");
            // Registering the list's URL under its name is what lets preload find and fetch it.
            groups.storeProvider.get().urls.put("a", "/lists/a");
            CountDownLatch done = new CountDownLatch(1);
            new RequestDispatcher(groups).preload(lists("a"), callback(done));
            assertTrue(TestDocs.await(() -> done.getCount() == 0));
            assertEquals(Collections.singletonMap("a", new HashSet<>(Arrays.asList("u1", "u2"))), groups.getGroups());
        }
    }

    @Test
    public void failurePolicyDecidesWhetherThePreloadCompletes() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            LogTags2 groups = groups(sdk);
            RequestDispatcher dispatcher = new RequestDispatcher(groups);
            CountDownLatch unknownAbort = new CountDownLatch(1), unknownContinue = new CountDownLatch(1);
            ResourceVariant unknown = lists("nope");
            // For a name with no URL, preload never calls back while preloadAllowingFailure calls
            // back at once; both counts are checked straight after the calls.
            dispatcher.preload(unknown, callback(unknownAbort));
            dispatcher.preloadAllowingFailure(unknown, callback(unknownContinue));
            assertEquals(1, unknownAbort.getCount());
            assertEquals(0, unknownContinue.getCount());

            // Every request for list b gets a 500 answer.
            sdk.server.fail("/lists/b", 500);
            groups.storeProvider.get().urls.put("b", "/lists/b");
            ResourceVariant failing = lists("b");
            CountDownLatch aborted = new CountDownLatch(1), continued = new CountDownLatch(1);
            dispatcher.preload(failing, callback(aborted));
            dispatcher.preloadAllowingFailure(failing, callback(continued));
            assertTrue(TestDocs.await(() -> continued.getCount() == 0));
            // Each of the two calls requests list b once, giving two requests.
            assertTrue(TestDocs.await(() -> ImagesTest.requests(sdk, "/lists/b") == 2));
            // Waits 100 ms to show the aborting preload never completes.
            assertFalse(aborted.await(100, TimeUnit.MILLISECONDS));
            // The failed list adds no group.
            assertTrue(groups.getGroups().isEmpty());
        }
    }
}
