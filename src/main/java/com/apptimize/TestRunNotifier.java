/*
 * Calls a test-run listener with the test info and maps the stored firstRun flag to
 * IsFirstTestRun.YES or NO, so the callback can be queued and fired later.
 */
package com.apptimize;

class TestRunNotifier extends TaggedRunnable
{
    final boolean firstRun;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeStore store;
    final ApptimizeTestInfo testInfo;
    
    TestRunNotifier(final ApptimizeStore store, final Apptimize.OnTestRunListener listener, final ApptimizeTestInfo testInfo, final boolean firstRun) {
        this.store = store;
        this.listener = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }
    
    @Override
    public void run() {
        this.listener.onTestRun(this.testInfo, this.firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }
}
