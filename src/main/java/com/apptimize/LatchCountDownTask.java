/*
 * Counts the flush latch down while holding the handler's lock, so the release is ordered with
 * other code that synchronizes on that same lock.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class LatchCountDownTask extends TaggedRunnable {
    final CountDownLatch latch;
    final EntryStoreHandler handler;

    LatchCountDownTask(final EntryStoreHandler handler, final CountDownLatch latch) {
        this.handler = handler;
        this.latch = latch;
    }

    @Override
    public void run() {
        synchronized (this.handler.getLock()) {
            this.latch.countDown();
        }
    }
}
