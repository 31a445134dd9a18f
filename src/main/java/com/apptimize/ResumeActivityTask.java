package com.apptimize;

class ResumeActivityTask extends TaggedRunnable {
    final PostActivityTask owner;

    ResumeActivityTask(PostActivityTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Scheduler.access$300(this.owner.host, this.owner.val$expectedActivity);
    }
}
