package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchTimeoutTask extends TaggedRunnable {
    final CountDownLatch latch;
    final EntryStoreHandler outer;

    LatchTimeoutTask(final EntryStoreHandler outer, final CountDownLatch latch) {
        this.outer = outer;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            this.outer.flushPending();
            this.latch.await(1L, TimeUnit.SECONDS);
            this.outer.getFlushLatch().compareAndSet(this.latch, null);
        } catch (InterruptedException cause) {
            Thread.currentThread().interrupt();
        }
    }
}
