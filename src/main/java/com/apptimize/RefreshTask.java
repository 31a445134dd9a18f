package com.apptimize;

class RefreshTask extends TaggedRunnable {
    final ActivityTracker outer;

    RefreshTask(final ActivityTracker outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        this.outer.refresh();
    }
}
