/*
 * Flushes the handler's pending entries and waits at most one second on the latch. It then clears
 * the handler's flush latch reference only if that reference still points at this latch.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchTimeoutTask extends TaggedRunnable {
    final CountDownLatch latch;
    final EntryStoreHandler handler;

    LatchTimeoutTask(final EntryStoreHandler handler, final CountDownLatch latch) {
        this.handler = handler;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            this.handler.flushPending();
            this.latch.await(1L, TimeUnit.SECONDS);
            // compareAndSet leaves a newer latch installed elsewhere in place.
            this.handler.getFlushLatch().compareAndSet(this.latch, null);
        } catch (InterruptedException cause) {
            Thread.currentThread().interrupt();
        }
    }
}
