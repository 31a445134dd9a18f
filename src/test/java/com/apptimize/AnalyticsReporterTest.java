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

/** J17: SDK error reports go to the editor connection or wait in their queue; the clock and periodic task. */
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
            EditorConnectionTest.await(sdk.api.getRuntime()::isConnected);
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
        assertEquals(clock.getBaseOffset(), clock.getTimestamp() - clock.getElapsedMillis());
        assertEquals(clock.getElapsedMillis(), clock.clampElapsed(clock.getTimestamp() + 5000));
        long base = clock.getBaseOffset();
        long elapsed = clock.getElapsedMillis();
        assertEquals(base + elapsed, clock.reconcileTime(base + elapsed, base));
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
        // last run a minute ago: a shorter interval runs it at once, then again after the interval
        task.setInterval(20);
        assertTrue(twice.await(5, TimeUnit.SECONDS));
        assertTrue(task.lastRunTime >= elapsed);

        // paused, it does not run; a run asked for meanwhile comes first on resume, not after the interval
        task.pause();
        task.setInterval(60000);
        int paused = runs.get();
        task.triggerNow();
        Thread.sleep(100);
        assertEquals(paused, runs.get());
        task.resume();
        assertTrue(waitForRun(runs, paused));
        task.stop();
        task.triggerNow();
        task.resume();
        Thread.sleep(100);
        assertEquals(paused + 1, runs.get());
    }

    private static boolean waitForRun(AtomicInteger runs, int after) throws InterruptedException {
        for (int i = 0; i < 500 && runs.get() == after; i++) {
            Thread.sleep(10);
        }
        return runs.get() > after;
    }
}
