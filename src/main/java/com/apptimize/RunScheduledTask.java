package com.apptimize;

class RunScheduledTask extends TaggedRunnable {
    final TaggedRunnable val$runnable;
    final Scheduler this$0;

    RunScheduledTask(Scheduler scheduler, TaggedRunnable taggedRunnable) {
        this.this$0 = scheduler;
        this.val$runnable = taggedRunnable;
    }

    @Override
    public void run() {
        this.this$0.schedule(this.val$runnable);
    }
}
