/*
 * Main-thread step of PostActivityTask: asks that task's scheduler to resume the activity it
 * captured.
 */
package com.apptimize;

class ResumeActivityTask extends TaggedRunnable {
    final PostActivityTask owner;

    ResumeActivityTask(PostActivityTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.scheduler.resumeActivity(this.owner.expectedActivity);
    }
}
