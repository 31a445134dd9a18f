/*
 * Tests the link between the SDK and its bound ApptimizeService, inside a TestSdk that runs on
 * Robolectric's main looper. Replies records the onActive and onInactive calls a refresh leads to.
 * failing wraps the service binder in a proxy whose first transactions throw, which lets the tests
 * drive the client's retry and rebind paths. Further tests cover the delayed content-hash check,
 * relayed calls that name no bridge, and behaviour outside the service process, where calls are
 * dropped and a lock that cannot be opened never runs its task.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.util.Log;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServiceLinkTest {
    /** Records what the service link tells its listener. */
    static class Replies implements ClientListener {
        /**
         * Copy-on-write, so replies can be added while the test thread reads the list.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        public void onActive() {
            seen.add("active");
        }

        @Override
        public void onInactive() {
            seen.add("inactive");
        }

        /** Runs the main looper (where the service and the replies run) until n replies came. */
        List<String> await(int n) throws InterruptedException {
            TestDocs.await(() -> seen.size() >= n);
            ShadowLooper.idleMainLooper();
            return seen;
        }
    }

    private static ApptimizeServiceClient client(TestSdk sdk) {
        // Robolectric records the app's bound connections. The first is the adapter that holds the
        // SDK's service client.
        return ((ServiceConnectionAdapter) shadowOf(sdk.app).getBoundServiceConnections().get(0)).client;
    }

    /** A binder to the service whose first transactions fail with the given exception. */
    private static IBinder failing(IBinder service, int failures, Supplier<RemoteException> failure, AtomicInteger calls) {
        return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class}, (p, m, a) -> {
            // Returning null makes Messenger treat the binder as remote, so every send goes
            // through transact and reaches the failure path.
            if (m.getName().equals("queryLocalInterface")) {
                return null;
            }
            // Only transact calls are counted. The first `failures` of them throw, and later ones
            // are forwarded to the real binder.
            if (m.getName().equals("transact") && calls.incrementAndGet() <= failures) {
                throw failure.get();
            }
            try {
                return m.invoke(service, a);
            } catch (InvocationTargetException e) {
                // Rethrows the service's own exception rather than the reflection wrapper, so the
                // client sees what the real binder threw.
                throw e.getCause();
            }
        });
    }

    private static long errorsLogged(String tag, String text) {
        // Counts error-level log entries under the tag whose message contains the text.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.type == Log.ERROR && l.msg.contains(text)).count();
    }

    @Test
    public void roundTripThroughBoundService() throws Exception {
        try (TestSdk sdk = new TestSdk(new ApptimizeOptions(), true)) {
            ApptimizeManager link = sdk.api.getConfig();
            // With the service bound, the link reports it running.
            assertTrue(link.isServiceRunning());
            Replies replies = new Replies();
            link.submit(replies);
            link.refresh();
            // The first refresh after submit leads to one onActive call.
            assertEquals(List.of("active"), replies.await(1));
            link.finishInit();
            // After stop, the next refresh reports inactive and the store is shut down.
            link.stop();
            link.refresh();
            assertEquals(List.of("active", "inactive"), replies.await(2));
            assertTrue(sdk.store().shutdown);
        }
    }

    @Test
    public void retriesTooLargeTransactionsThreeTimes() throws Exception {
        try (TestSdk sdk = new TestSdk(new ApptimizeOptions(), true)) {
            ApptimizeServiceClient client = client(sdk);
            AtomicInteger calls = new AtomicInteger();
            client.serviceMessenger = new Messenger(failing(client.serviceMessenger.getBinder(), 5,
                    TransactionTooLargeException::new, calls));
            Replies replies = new Replies();
            sdk.api.getConfig().submit(replies);
            sdk.api.getConfig().refresh(); // three attempts fail: dropped
            sdk.api.getConfig().refresh(); // two fail, the third goes through
            assertEquals(List.of("active"), replies.await(1));
            assertEquals(6, calls.get());
        }
    }

    @Test
    public void deadServiceIsReboundAndTheMessageResent() throws Exception {
        try (TestSdk sdk = new TestSdk(new ApptimizeOptions(), true)) {
            ApptimizeServiceClient client = client(sdk);
            AtomicInteger calls = new AtomicInteger();
            // Only the first transaction throws, and it throws DeadObjectException.
            Messenger dead = new Messenger(failing(client.serviceMessenger.getBinder(), 1, DeadObjectException::new, calls));
            client.serviceMessenger = dead;
            Replies replies = new Replies();
            sdk.api.getConfig().submit(replies);
            sdk.api.getConfig().refresh(); // fails on the dead service, binds again, registers, then syncs
            assertEquals(List.of("active"), replies.await(1));
            assertEquals(1, calls.get());
            // The client rebound and replaced its messenger, so the resent message went to a fresh
            // binder rather than the proxy; this is why the call count stays at 1.
            assertFalse(client.serviceMessenger == dead);
        }
    }

    @Test
    public void contentHashMismatchReportedOnceAfterDelay() throws Exception {
        try (TestSdk sdk = new TestSdk(new ApptimizeOptions(), true)) {
            Bundle hash = new Bundle(); // the blank keys hold one value: the bridge's key; the checksum reads 0
            hash.putString(ApptimizeServiceClient.strings[16], SnapshotManager.class.getName());
            Message msg = Message.obtain();
            msg.setData(hash);
            ShadowLog.clear();
            // Each call schedules the delayed check, and the second replaces the one still
            // pending.
            client(sdk).scheduleRefresh(msg);
            client(sdk).scheduleRefresh(msg); // replaces the pending check
            // Waits longer than the check's delay, then runs the main looper so the delayed check
            // executes.
            Thread.sleep(2300);
            ShadowLooper.idleMainLooper();
            // Exactly one INFO entry shows the two schedules collapsed into a single report.
            assertEquals(1, ShadowLog.getLogsForTag(ApptimizeServiceClient.tag).stream().filter(l -> l.type == Log.INFO).count());
        }
    }

    @Test
    public void blankKeyedCallsAndHashesDoNothing() throws Exception {
        try (TestSdk sdk = new TestSdk(new ApptimizeOptions(), true)) {
            ApptimizeManager link = sdk.api.getConfig();
            List<Integer> back = new CopyOnWriteArrayList<>(); // what the service sends to the sending process
            // Message 2 carries this process's pid and a reply messenger on the main looper that
            // collects the `what` of every message sent back.
            Message self = Message.obtain(null, 2);
            self.getData().putInt(ApptimizeServiceClient.strings[8], android.os.Process.myPid());
            self.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> back.add(m.what)));
            link.sendMessage(self);
            ShadowLooper.idleMainLooper();
            Replies replies = new Replies();
            link.submit(replies);
            link.trackEvent(SnapshotManager.class.getName(), "call", 1, new Object[0]); // relayed to the other processes
            link.recordEvent(SnapshotManager.class.getName(), "hash", 1, new Object[0]); // kept and sent to every process
            link.refresh(); // the sync answers with the hash, whose blank keys name no bridge
            assertEquals(List.of("active"), replies.await(1));
            assertEquals(List.of(2), back); // the call is not relayed back to its sender
            client(sdk).handleValueChange(Message.obtain()); // a relayed call whose blank keys name no bridge
        }
    }

    @Test
    public void outsideServiceProcessAndLockErrors() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            ApptimizeManager link = sdk.api.getConfig();
            assertFalse(link.isServiceRunning());
            assertNull(link.getMessenger()); // no messenger outside the service process: calls are dropped
            link.recordMetric("m", 1);
            link.sendMessage(Message.obtain());
            // Outside the service process, binding returns no binder and logs one checkService
            // error.
            assertNull(Robolectric.buildService(ApptimizeService.class).create().get()
                    .onBind(new Intent(sdk.app, ApptimizeService.class)));
            assertEquals(1, errorsLogged("ApptimizeManager", "checkService"));

            AtomicInteger ran = new AtomicInteger();
            // Counts runs, so the test can show that no lock attempt ran it.
            TaggedRunnable task = new TaggedRunnable() {
                @Override
                public void run() {
                    ran.incrementAndGet();
                }
            };
            link.runSynchronized(task); // the blank lock-file name leaves the files dir as the lock file
            // A second caller on another thread; the bounded join and the isAlive check prove it
            // does not hang waiting on the lock.
            Thread other = new Thread(() -> link.runSynchronized(task));
            other.start();
            other.join(5000);
            assertFalse(other.isAlive());
            // Neither call ran the task, and each logged one FileNotFoundException, which gives 2.
            assertEquals(0, ran.get());
            assertEquals(2, errorsLogged("ApptimizeManager", "FileNotFoundException"));
        }
    }
}
