/*
 * Tests for device-level helpers under Robolectric. DeviceInfo reads package, process, debuggable
 * and clipboard facts from shadowed system services, and keeps install and version-change flags in
 * static fields that relaunch() clears by reflection. The session log interceptor writes only once
 * enabled, RolloutManager turns a client key into a rollout value and flags, and NativeInitTask
 * hands its arguments to HookEngine and records the answer. The rollout and native tests share
 * RolloutManager's static state, so each calls initialize first.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Device facts, the log interceptor, the rollout gate and the native engine's init. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {

    @Test
    public void deviceFactsComeFromTheSystem() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            String pkg = sdk.app.getPackageName();
            // The shadow's package info is mutable, so the version name and debuggable flag set
            // here are what DeviceInfo reads.
            PackageInfo info = shadowOf(sdk.app.getPackageManager()).getInternalMutablePackageInfo(pkg);
            info.versionName = "2.1";
            info.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            // A service registered in a ":remote" process gives getServiceProcessName something to
            // find.
            ServiceInfo service = new ServiceInfo();
            service.name = ApptimizeService.class.getName();
            service.packageName = pkg;
            service.processName = pkg + ":remote";
            shadowOf(sdk.app.getPackageManager()).addOrUpdateService(service);

            assertEquals("2.1", DeviceInfo.getAppVersionName(sdk.app));
            // the five facts are all put under the same blank key, so only the last (the app version) is kept
            JSONObject json = DeviceInfo.getDeviceInfo(sdk.app, true);
            assertEquals(1, json.length());
            assertEquals("2.1", json.get(""));
            assertEquals(pkg, DeviceInfo.getCurrentProcessName(sdk.app));
            // Under Robolectric the current process name equals the package name, which makes this
            // the main process.
            assertTrue(DeviceInfo.isMainProcess(sdk.app));
            assertEquals(pkg + ":remote", DeviceInfo.getServiceProcessName(sdk.app, service.name));
            // An unregistered service name gives an empty string.
            assertEquals("", DeviceInfo.getServiceProcessName(sdk.app, "other"));
            assertTrue(DeviceInfo.isDebuggable(sdk.app, Apptimize.environment));

            sdk.app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("l", "copied"));
            assertEquals("copied", DeviceInfo.getClipboardText(sdk.app));
            AtomicReference<String> offMain = new AtomicReference<>();
            // The clipboard is also read from a background thread, which must see the same text;
            // join waits at most five seconds.
            Thread reader = new Thread(() -> offMain.set(DeviceInfo.getClipboardText(sdk.app)));
            reader.start();
            reader.join(5000);
            assertEquals("copied", offMain.get());
        }
    }

    /**
     * New install, then a relaunch of the same version, then one after an update. Without the start: its
     * stored id sits under the same blank preference key as the version in DeviceInfo's string table.
     */
    @Test
    public void installAndVersionChangesAreTold() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The version is set before the first relaunch, so both flags are computed against 1.0.
        info.versionName = "1.0";
        relaunch();
        assertTrue(DeviceInfo.isNewInstall(app, null));
        assertTrue(DeviceInfo.isVersionChanged(app, null));
        // A relaunch with an unchanged version is neither new nor changed.
        relaunch();
        assertFalse(DeviceInfo.isVersionChanged(app, null));
        assertFalse(DeviceInfo.isNewInstall(app, null));
        info.versionName = "1.1";
        // After the update only the version flag turns true; the install stays known.
        relaunch();
        assertTrue(DeviceInfo.isVersionChanged(app, null));
        assertFalse(DeviceInfo.isNewInstall(app, null));
    }

    /** A new process forgets the facts DeviceInfo keeps for the life of the process. */
    private static void relaunch() throws ReflectiveOperationException {
        // Nulling the static fields makes the next call compute them again, as in a new process.
        for (String name : new String[]{"newInstall", "versionChanged"}) {
            Field field = DeviceInfo.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void logInterceptorLogsAtTheGivenLevel() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            ShadowLog.clear();
            assertFalse(Apptimize.sessionCache.log(ApptimizeOptions.LogLevel.Error, "T", "dropped")); // the server has not enabled it
            assertTrue(ShadowLog.getLogsForTag("T").isEmpty());
            // Once enabled, each LogLevel logs at the priority found at its ordinal in priorities;
            // for example, the first level logs at VERBOSE.
            Apptimize.sessionCache.setEnabled(true);
            int[] priorities = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
            for (ApptimizeOptions.LogLevel level : ApptimizeOptions.LogLevel.values()) {
                ShadowLog.clear();
                assertTrue(Apptimize.sessionCache.log(level, "T", "m-" + level));
                List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
                assertEquals(1, logs.size());
                assertEquals(priorities[level.ordinal()], logs.get(0).type);
                // The logged message may carry a prefix, so only its end is checked.
                assertTrue(logs.get(0).msg.endsWith("m-" + level));
            }
        }
    }

    /**
     * An anonymous RolloutCriteria whose two answers are fixed by the arguments.
     */
    private static RolloutCriteria criteria(boolean bypass, boolean allowEnabled) {
        return new RolloutCriteria() {
            @Override
            public boolean bypassesSampling() {
                return bypass;
            }

            @Override
            public boolean allowsEnabled() {
                return allowEnabled;
            }
        };
    }

    /**
     * Encodes the rollout state as the current value followed by E, M or F for each flag set; for
     * example, "3M" is value 3 with only the minimal flag.
     */
    private static String rollout(String key, boolean bypass, boolean allowEnabled) {
        RolloutManager.initialize(RuntimeEnvironment.getApplication(), key, criteria(bypass, allowEnabled));
        return RolloutManager.getCurrentValue() + (RolloutManager.isEnabled() ? "E" : "")
                + (RolloutManager.isMinimal() ? "M" : "") + (RolloutManager.isFull() ? "F" : "");
    }

    @Test
    public void rolloutSamplesTheClientKey() {
        // Both keys share the high bits and differ only in the low bits.
        String inside = new UUID(7, 0x1234L).toString();
        String edge = new UUID(7, 0x0FFFFFFFL).toString();
        // A key that is not a UUID gives 0 with no flag.
        assertEquals("0", rollout("not-a-uuid", false, true));
        assertEquals("1E", rollout(inside, false, true));
        // The edge key gives 2 without bypass, but with bypassesSampling it reaches 1E like the
        // inside key. With allowsEnabled false, the inside key gives 3M and the bypassed edge key
        // 0.
        assertEquals("2", rollout(edge, false, true));
        assertEquals("3M", rollout(inside, false, false));
        assertEquals("1E", rollout(edge, true, true));
        assertEquals("0", rollout(edge, true, false));
    }

    @Test
    public void nativeInitRecordsTheEngineAnswer() throws Exception {
        // initNative is found by name among HookEngine's declared methods; if several share the
        // name, the last one seen is kept.
        Method initNative = null;
        for (Method m : HookEngine.class.getDeclaredMethods()) {
            if (m.getName().equals("initNative")) {
                initNative = m;
            }
        }
        LongArgs owner = new LongArgs();
        owner.nativeFlags = 5;
        UnsafeOffsets offsets = new UnsafeOffsets();
        offsets.offsetA = 11;
        offsets.offsetF = 16;
        // RolloutManager is initialized first because the last init argument is its isFull()
        // value.
        RolloutManager.initialize(RuntimeEnvironment.getApplication(), new UUID(7, 1).toString(), criteria(false, true));
        LongArgs.initResult = null;
        // With HookEngine.failure set, the first run fails: the error is logged under
        // LongArgs.TAG, no result is stored and ReflectionGate stays uninitialized.
        HookEngine.failure = new IllegalStateException("no engine");
        NativeInitTask task = new NativeInitTask(owner, initNative, 1, 2, 3, 4, 5, 6, "C", "m", "L", "n", 35, offsets, true);
        ShadowLog.clear();
        task.run();
        assertNull(LongArgs.initResult);
        assertFalse(ReflectionGate.isInitialized());
        assertTrue(ShadowLog.getLogsForTag(LongArgs.TAG).get(0).msg.contains("no engine"));

        // With the failure cleared, the same task runs again, stores 0 and marks ReflectionGate
        // initialized.
        HookEngine.failure = null;
        task.run();
        assertEquals(Integer.valueOf(0), LongArgs.initResult);
        assertTrue(ReflectionGate.isInitialized());
        // Argument order: the six numbers as longs, "C" and "m", the owner's nativeFlags 5, "L"
        // and "n", 35. Then come five offset slots with offsetA 11 and offsetF 16 and 0 in the
        // rest, then true and isFull().
        assertArrayEquals(new Object[]{1L, 2L, 3L, 4L, 5L, 6L, "C", "m", 5, "L", "n", 35, 11L, 0L, 16L, 0L, 0L, true,
                RolloutManager.isFull()}, HookEngine.initArgs);
    }
}
