package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Adds built entries to their stores on a serial queue. While the SDK is disabled entries are
 * deferred, and written in order before the next entry once it is enabled again.
 */
class EntryStoreHandler {
    static final String TAG = EntryStoreHandler.class.getSimpleName();
    final ApptimizeConfig environment;
    private final SerialExecutor queue = new SerialExecutor(ExecutorHolder.sharedExecutor);
    private final Object lock = new Object();
    private final AtomicReference<CountDownLatch> flushLatch = new AtomicReference<>();
    private final List<Object[]> deferred = new ArrayList<>();

    EntryStoreHandler(ApptimizeConfig environment) {
        this.environment = environment;
    }

    void submit(AbstractBuilder builder, EntryStore store) {
        queue.execute(new EntryFlushTask(this, builder, store));
    }

    /** Waits up to a second for the entries queued so far to be written. */
    void flush() {
        CountDownLatch latch = new CountDownLatch(1);
        flushLatch.set(latch);
        queue.execute(new LatchCountDownTask(this, latch));
        new LatchTimeoutTask(this, latch).run();
    }

    void enqueue(String message, AbstractBuilder builder, EntryStore store) {
        Logger.debug(TAG, message);
        synchronized (lock) {
            deferred.add(new Object[]{builder, store});
        }
    }

    void flushPending() {
        List<Object[]> entries;
        synchronized (lock) {
            entries = new ArrayList<>(deferred);
            deferred.clear();
        }
        for (Object[] entry : entries) {
            addEntry((AbstractBuilder) entry[0], (EntryStore) entry[1]);
        }
    }

    void addEntry(AbstractBuilder builder, EntryStore store) {
        store.add(builder.build());
    }

    Object getLock() {
        return lock;
    }

    AtomicReference<CountDownLatch> getFlushLatch() {
        return flushLatch;
    }
}
