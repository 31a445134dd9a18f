package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.apptimize.stubs.StubEditorServer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SDK error reports go to the editor connection or wait in their queue; the clock and periodic task. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsReporterTest {
    @Test
    public void reportGoesOutOnTheEditorConnection() throws Exception {
        try (StubEditorServer editor = new StubEditorServer(); TestSdk sdk = EditorConnectionTest.connect(editor)) {
            assertTrue(AnalyticsReporter.report("store", "save", null, new IllegalStateException("disk full")));
            assertEquals("{\"\":{\"\":\"java.lang.IllegalStateExceptiondisk full\"}}",
                    EditorConnectionTest.next(editor, "disk full", 5000));
        }
    }

    @Test
    public void queueKeepsTheLatestHundredUntilFlushed() throws Exception {
        try (StubEditorServer editor = new StubEditorServer(); TestSdk sdk = EditorConnectionTest.connect(editor)) {
            // in the background the connection is closed: reports only go to the queue
            sdk.api.getRuntime().setSuspended(true);
            for (int i = 0; i < 105; i++) {
                AnalyticsReporter.report("queue", "q" + i, null, null);
            }
            sdk.api.getRuntime().setSuspended(false);
            assertTrue(editor.awaitClient(10000));
            assertTrue(TestDocs.await(sdk.api.getRuntime()::isConnected));
            editor.received.clear();

            AnalyticsReporter.flushQueue();
            List<String> names = new ArrayList<>();
            while (!names.contains("q104")) {
                JSONObject data = new JSONObject(editor.next(5000)).optJSONObject("");
                String name = data == null ? "" : data.optString("");
                if (name.matches("q\\d+")) {
                    names.add(name);
                }
            }
            assertEquals(100, names.size());
            assertEquals("q5", names.get(0));
        }
    }

    @Test
    public void periodicTaskRunsOnItsIntervalAndStampsItsClock() throws Exception {
        ServerClock clock = new ServerClock();
        long base = clock.getBaseOffset();
        long elapsed = clock.getElapsedMillis();
        assertEquals(base - 3600000, clock.reconcileTime(base + elapsed, base - 86400000L));

        AtomicInteger runs = new AtomicInteger();
        CountDownLatch twice = new CountDownLatch(2);
        PeriodicTask task = new PeriodicTask(ExecutorHolder.scheduler, new TaggedRunnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
                twice.countDown();
            }
        }, clock.getTimestamp() - 60000, clock);
        task.setInterval(60000);
        task.resume();
        // last run a minute ago by the clock: the interval is due at once, then runs again after a shorter one
        task.setInterval(60000);
        assertTrue(TestDocs.await(() -> runs.get() == 1));
        task.setInterval(20);
        assertTrue(twice.await(5, TimeUnit.SECONDS));
        assertTrue(task.lastRunTime >= elapsed);

        // paused, it does not run; a run asked for meanwhile comes first on resume, not after the interval
        task.pause();
        task.setInterval(60000);
        drainScheduler();
        int paused = runs.get();
        task.triggerNow();
        drainScheduler();
        assertEquals(paused, runs.get());
        task.resume();
        assertTrue(TestDocs.await(() -> runs.get() > paused));
        task.stop();
        task.triggerNow();
        task.resume();
        drainScheduler();
        assertEquals(paused + 1, runs.get());
    }

    /** Lets the scheduler's one thread run all that is due now: a run wrongly scheduled at once comes first. */
    private static void drainScheduler() throws Exception {
        ExecutorHolder.scheduler.submit(() -> { }).get();
    }
}
