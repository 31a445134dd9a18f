package com.apptimize;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: a variant's resource lists are preloaded from the stub server; a failure aborts or is passed over as the policy says. */
@RunWith(RobolectricTestRunner.class)
public class ResourceListsTest {
    static LogTags2 groups(TestSdk sdk) throws Exception {
        Field f = ApptimizeStore.class.getDeclaredField("userGroups");
        f.setAccessible(true);
        return (LogTags2) f.get(sdk.store());
    }

    static CompletionCallback callback(final CountDownLatch latch) {
        return new CompletionCallback() {
            public void run() { latch.countDown(); }
        };
    }

    @Test
    public void variantListsArePreloaded() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            LogTags2 groups = groups(sdk);
            sdk.server.put("/lists/a", "{\"u1\":0,\"u2\":0}");
            groups.storeProvider.get().urls.put("a", "/lists/a");
            CountDownLatch done = new CountDownLatch(1);
            new RequestDispatcher(groups).preload(new ResourceVariant("v", null, Arrays.asList("a")), callback(done));
            ImagesTest.await(done);
            assertEquals(Collections.singletonMap("a", new HashSet<>(Arrays.asList("u1", "u2"))), groups.getGroups());
        }
    }

    @Test
    public void failurePolicyDecidesWhetherThePreloadCompletes() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            LogTags2 groups = groups(sdk);
            RequestDispatcher dispatcher = new RequestDispatcher(groups);
            CountDownLatch unknownAbort = new CountDownLatch(1), unknownContinue = new CountDownLatch(1);
            ResourceVariant unknown = new ResourceVariant("v", null, Arrays.asList("nope"));
            dispatcher.preload(unknown, callback(unknownAbort));
            dispatcher.preloadAllowingFailure(unknown, callback(unknownContinue));
            assertEquals(1, unknownAbort.getCount());
            assertEquals(0, unknownContinue.getCount());

            sdk.server.fail("/lists/b", 500);
            groups.storeProvider.get().urls.put("b", "/lists/b");
            ResourceVariant failing = new ResourceVariant("v", null, Arrays.asList("b"));
            CountDownLatch aborted = new CountDownLatch(1), continued = new CountDownLatch(1);
            dispatcher.preload(failing, callback(aborted));
            dispatcher.preloadAllowingFailure(failing, callback(continued));
            ImagesTest.await(continued);
            assertTrue(TestDocs.await(() -> ImagesTest.requests(sdk, "/lists/b") == 2));
            assertFalse(aborted.await(100, TimeUnit.MILLISECONDS));
            assertTrue(groups.getGroups().isEmpty());
        }
    }
}
