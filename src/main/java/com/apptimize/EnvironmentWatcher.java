package com.apptimize;

/** Tells its delegate, on the main thread, when the SDK environment is enabled. */
class EnvironmentWatcher {
    interface Delegate {
        void onEnabled();
    }

    final Delegate delegate;

    EnvironmentWatcher(Delegate delegate) {
        this.delegate = delegate;
    }

}
