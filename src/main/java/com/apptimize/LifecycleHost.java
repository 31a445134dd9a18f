package com.apptimize;

import android.app.Application;

/** Keeps, for the application, the hooks that report its activities' lifecycle. */
class LifecycleHost {
    final Application application;
    final ActivityLifecycleHooks hooks;

    LifecycleHost(Application application, ClassLoader classLoader) {
        this.application = application;
        this.hooks = new ActivityLifecycleHooks(classLoader);
    }
}
