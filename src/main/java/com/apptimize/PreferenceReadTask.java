/*
 * Reads one long preference, with the given default, into the shared AtomicReference while
 * StrictMode allows disk reads on this thread.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class PreferenceReadTask extends TaggedRunnable {
    final Context appContext;
    final long defValue;
    final String key;
    final PreferencesProvider provider;
    final AtomicReference value;

    PreferenceReadTask(final PreferencesProvider provider, final AtomicReference value, final Context appContext, final String key,
            final long defValue) {
        this.provider = provider;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // allowThreadDiskReads returns the previous policy. Restoring it in finally limits the
        // relaxation to this read, even if the read throws.
        final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            this.value.set(this.provider.getPreferences(this.appContext).getLong(this.key, this.defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
