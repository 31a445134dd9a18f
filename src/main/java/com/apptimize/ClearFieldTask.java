package com.apptimize;

class ClearFieldTask extends TaggedRunnable {
    final ValueHolder owner;

    ClearFieldTask(ValueHolder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (this) {
            owner.value = null;
        }
    }
}
