/*
 * Runs the runnable held by the RunnableWrapperTask that posted it, on the main thread.
 */
package com.apptimize;

class NestedRunnableTask extends TaggedRunnable {
    final RunnableWrapperTask wrapper;

    NestedRunnableTask(RunnableWrapperTask wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        wrapper.runnable.run();
    }
}
