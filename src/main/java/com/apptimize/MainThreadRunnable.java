/*
 * Wraps a TaggedRunnable so that running it passes it to ThreadRunner.runOn with DeviceInfo.tag.
 */
package com.apptimize;

final class MainThreadRunnable implements Runnable {
    final TaggedRunnable runnable;

    MainThreadRunnable(TaggedRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        ThreadRunner.runOn(DeviceInfo.tag, runnable);
    }
}
