package com.apptimize;

class ThreadTrackingTask extends TaggedRunnable {
    final ThreadHolder this$1;

    ThreadTrackingTask(ThreadHolder this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        synchronized (this) {
            Thread oldStagingThread = this.this$1.this$0.stagingThread;
            this.this$1.this$0.stagingThread = Thread.currentThread();
            try {
                if (SessionTracker.current != null) {
                    SessionTracker.current.begin(this.this$1.val$runnable);
                }
                this.this$1.val$runnable.run();
            } finally {
                if (SessionTracker.current != null) {
                    SessionTracker.current.end();
                }
                this.this$1.this$0.stagingThread = oldStagingThread;
            }
        }
    }
}
