package com.apptimize;

class ExperimentRunNotifyTask extends TaggedRunnable {
    final ApptimizeStore manager;
    final Apptimize.OnExperimentRunListener listener;
    final Event abVariant;
    final boolean firstRun;

    ExperimentRunNotifyTask(ApptimizeStore manager, Apptimize.OnExperimentRunListener listener, Event abVariant, boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(abVariant.getExperimentName(), abVariant.getVariantName(), firstRun);
    }
}
