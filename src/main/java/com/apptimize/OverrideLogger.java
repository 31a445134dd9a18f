package com.apptimize;

import java.lang.reflect.Method;

/** Logs an app-side call of a hooked setter. */
final class OverrideLogger {
    private static final String TAG = OverrideLogger.class.getSimpleName();

    private OverrideLogger() {
    }

    static void log(ViewBinding<?, ?, ?> binding, Method method) {
        Logger.debug(TAG, binding.getName() + " set by " + method);
    }
}
