package com.apptimize;

import android.app.Activity;

/** Keeps the editor connection up while the app is in the foreground and suspends it in the background. */
class ChangeListener implements LifecycleListener {
    final ApptimizeRuntime runtime;

    ChangeListener(ApptimizeRuntime runtime, Object unused) {
        this.runtime = runtime;
    }

    @Override
    public void onForegrounded(Activity activity) {
        runtime.setSuspended(false);
    }

    @Override
    public void onBackgrounded() {
        runtime.setSuspended(true);
    }

    @Override
    public void onPaused(Activity activity) {
        runtime.setSuspended(false);
    }
}
