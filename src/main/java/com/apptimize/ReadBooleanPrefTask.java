/*
 * Reads one boolean from the SharedPreferences supplied by a PreferencesProvider and stores it in
 * an AtomicReference, so a caller holding the same reference can pick up the result.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadBooleanPrefTask extends TaggedRunnable {

    final Context appContext;
    final boolean defValue;
    final String key;
    final PreferencesProvider preferencesProvider;
    final AtomicReference value;

    ReadBooleanPrefTask(PreferencesProvider provider, AtomicReference reference, Context context, String
            key, boolean defValue) {
        this.preferencesProvider = provider;
        this.value = reference;
        this.appContext = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // Allows disk reads on this thread for the lookup, and keeps the old policy so it can be
        // restored.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();

        try {
            SharedPreferences preferences = this.preferencesProvider.getPreferences(
                    this.appContext);
            // getBoolean returns defValue when the key is missing and throws ClassCastException
            // when a value of another type is stored under it.
            this.value.set(preferences.getBoolean(this.key, this.defValue));
        } finally {
            // Restored in finally, so a lookup that throws does not leave disk reads allowed.
            StrictMode.setThreadPolicy(policy);
        }

    }
}
