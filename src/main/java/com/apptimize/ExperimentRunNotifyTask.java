/*
 * Reports one experiment run to a listener. The experiment and variant names are read from the
 * captured event only when the task runs, and the firstRun flag is passed through unchanged.
 */
package com.apptimize;

class ExperimentRunNotifyTask extends TaggedRunnable {
    final ApptimizeStore store;
    final Apptimize.OnExperimentRunListener listener;
    final Event abVariant;
    final boolean firstRun;

    ExperimentRunNotifyTask(ApptimizeStore store, Apptimize.OnExperimentRunListener listener, Event abVariant, boolean firstRun) {
        this.store = store;
        this.listener = listener;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(abVariant.getExperimentName(), abVariant.getVariantName(), firstRun);
    }
}
