package com.apptimize;

class ScheduleTask extends TaggedRunnable {
    final Scheduler val$scheduler;
    final Host this$0;

    ScheduleTask(Host host, Scheduler scheduler) {
        this.this$0 = host;
        this.val$scheduler = scheduler;
    }

    @Override
    public void run() {
        this.val$scheduler.schedule(new EventCallback(this));
    }
}
