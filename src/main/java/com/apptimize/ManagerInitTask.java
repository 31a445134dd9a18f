/*
 * Builds a LifecycleHost from the application context and the class loader of the second context,
 * then publishes it through the shared AtomicReference so other threads can read it.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerInitTask extends TaggedRunnable {
    final Context appContext;
    final Context ctx;
    final AtomicReference managerReference;

    ManagerInitTask(final Context appContext, final Context ctx, final AtomicReference managerReference) {
        this.appContext = appContext;
        this.ctx = ctx;
        this.managerReference = managerReference;
    }

    @Override
    public void run() {
        // The cast throws ClassCastException if appContext is not an Application.
        final LifecycleHost lifecycleHost = new LifecycleHost((Application)this.appContext, this.ctx.getClassLoader());
        this.managerReference.set(lifecycleHost);
    }
}
