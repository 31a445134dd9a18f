/*
 * Records the running thread's id on a TaskThread, marks it started, releases a latch and then
 * enters the thread's run loop.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ThreadIdLatchTask extends TaggedRunnable {

    final CountDownLatch threadConditionLatch;
    final TaskThread thread;

    ThreadIdLatchTask(TaskThread taskThread, CountDownLatch latch) {
        this.thread = taskThread;
        this.threadConditionLatch = latch;
    }

    @Override
    public void run() {
        this.thread.threadId = Thread.currentThread().getId();
        this.thread.started = true;
        // Counted down before runLoop, so a waiter is released once threadId and started are set,
        // not when the loop ends. The latch also makes both writes visible to that waiter.
        this.threadConditionLatch.countDown();
        this.thread.runLoop();
    }
}
