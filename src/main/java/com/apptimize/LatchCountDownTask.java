package com.apptimize;

import java.util.concurrent.CountDownLatch;

class LatchCountDownTask extends TaggedRunnable {
    final CountDownLatch latch;
    final EntryStoreHandler outer;

    LatchCountDownTask(final EntryStoreHandler outer, final CountDownLatch latch) {
        this.outer = outer;
        this.latch = latch;
    }

    @Override
    public void run() {
        synchronized (this.outer.getLock()) {
            this.latch.countDown();
        }
    }
}
