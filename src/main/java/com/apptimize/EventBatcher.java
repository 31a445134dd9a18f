/*
 * Buffers Build2 entries in memory and writes them to the storage held by a StorageHolder. create
 * schedules a PersisterFlushTask at a fixed two-second delay. Entries arrive through add and leave
 * either through flush, which writes and commits them in one opened change set, or through
 * flushTo, which feeds them into a caller's change set. Every method that touches the pending list
 * first asserts the SDK's expected thread through the session config.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Collects pending {@link com.apptimize.Build2}s and writes them to storage in batches.
 */
public class EventBatcher {

    private final List<Build2> pending = new LinkedList<Build2>();
    private final StorageHolder storage;
    private ApptimizeConfig session;
    private ScheduledFuture<?> flushTask;

    /**
     * Private, so instances come only from create, which always sets flushTask before returning.
     */
    private EventBatcher(StorageHolder storage, ApptimizeConfig session) {
        this.storage = storage;
        this.session = session;
    }

    public static EventBatcher create(
            StorageHolder storage,
            ApptimizeConfig session,
            ScheduledExecutorService executor
    ) {
        EventBatcher batcher = new EventBatcher(storage, session);
        // With a fixed delay, each run starts two seconds after the previous run ends, so runs
        // never overlap.
        batcher.flushTask = executor.scheduleWithFixedDelay(
                new PersisterFlushTask(session, batcher),
                2000,
                2000,
                TimeUnit.MILLISECONDS
        );
        return batcher;
    }

    public synchronized void stopFlushing() {
        // Passing false lets a run already in progress finish rather than interrupting it.
        flushTask.cancel(false);
    }

    /**
     * Add a {@link com.apptimize.Build2} to the pending list.
     */
    public synchronized void add(Build2 build) {
        session.getSdkConfig().assertOnThread();
        pending.add(build);
    }
    
    public synchronized int size() {
        session.getSdkConfig().assertOnThread();
        return pending.size();
    }

    public synchronized void flush() {
        session.getSdkConfig().assertOnThread();
        if (!pending.isEmpty()) {
            // Disk writes are allowed while the pending list is persisted.
            final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                // The change set is released even if applying or committing throws. In that case
                // the exception skips the clear below, so the entries stay pending for a later
                // flush.
                ConfigChanges changes = storage.getStorage().open();
                try {
                    changes.applyChanges(pending);
                    changes.commit();
                } finally {
                    changes.release();
                }
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
            pending.clear();
        }
    }

    /**
     * Neither commits nor clears. The caller's change set stays open for it to commit, and the
     * entries remain pending until flush or clear removes them.
     */
    public void flushTo(ConfigChanges changes) {
        session.getSdkConfig().assertOnThread();
        if (!pending.isEmpty()) {
            changes.applyChanges(pending);
        }
    }

    public void clear() {
        session.getSdkConfig().assertOnThread();
        pending.clear();
    }

}
