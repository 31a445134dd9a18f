package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import java.io.File;
import java.io.FileWriter;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-process session cache on disk, its marker files, remote config and log gate. */
@RunWith(RobolectricTestRunner.class)
public class SessionCacheTest {
    /** The name a per-process cache gives its files: the process's name. */
    static String processName(Context app) {
        for (ActivityManager.RunningAppProcessInfo p : app.getSystemService(ActivityManager.class).getRunningAppProcesses()) {
            if (p.pid == android.os.Process.myPid()) {
                return p.processName;
            }
        }
        throw new AssertionError("no process");
    }

    static File write(File file, String text) throws Exception {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    @Test
    public void cacheFileIsWrittenReadAndDeleted() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            SessionCache cache = Apptimize.sessionCache; // the start's: per process
            File file = new File(sdk.app.getCacheDir(), processName(sdk.app));
            assertNull(cache.readCacheFile());
            assertTrue(cache.writeCacheFile("7"));
            assertTrue(file.isFile());
            assertEquals("7", cache.readCacheFile());
            cache.deleteCacheFile();
            assertFalse(file.exists());
            assertNull(cache.readCacheFile());
        }
    }

    @Test
    public void markerFilesAreReadThenResetAndAppFilesKeptAtStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File own = write(new File(app.getFilesDir(), "shopping-list.txt"), "milk");
        try (TestSdk sdk = new TestSdk()) {
            assertTrue(own.exists()); // the start's cleanup of stale marker files: a blank prefix matches no file

            File marker = write(new File(sdk.app.getFilesDir(), processName(sdk.app)), "7");
            SessionCache cache = new SessionCache(sdk.app, Apptimize.environment, true, false);
            assertEquals("7", cache.primarySnapshot.getDetails()); // first token of the marker
            assertNull(cache.secondarySnapshot);
            assertTrue(marker.exists()); // read, deleted, and a fresh empty one left for this run
            assertEquals(0, marker.length());

            cache.flushEvents(Apptimize.environment); // the snapshot is reported once
            assertNull(cache.primarySnapshot);
        }
    }

    /** The poller hands the start's cache the server's answer, which may open its log gate and flush its events. */
    @Test
    public void serverAnswerListingThisLabelOpensTheStartsLogGate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        write(new File(app.getFilesDir(), processName(app)), "7");
        try (TestSdk sdk = new TestSdk()) {
            SessionCache cache = Apptimize.sessionCache;
            assertEquals("7", cache.primarySnapshot.getDetails());
            assertTrue(cache.isPending());
            assertFalse(cache.log(ApptimizeOptions.LogLevel.Warn, "t", "m"));
            cache.applyRemoteConfig(new JSONObject("{\"\":[\"another label\"]}"));
            assertFalse(cache.isEnabled());
            sdk.server.put("/config", new JSONObject().put("", new org.json.JSONArray().put(CommonUtils.getLabelText())).toString());
            try {
                Apptimize.poller.refresh();
                assertTrue(TestDocs.await(() -> cache.isEnabled() && cache.primarySnapshot == null)); // its events were flushed
            } finally {
                PollScheduler.setPollingEnabled(true);
            }
            assertFalse(cache.isPending());
            assertTrue(cache.log(ApptimizeOptions.LogLevel.Warn, "t", "m"));
        }
    }
}
