/*
 * Reads one string from the SharedPreferences supplied by a PreferencesProvider, falling back to
 * defValue, and stores it in an AtomicReference shared with the caller.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class WriteStringPrefTask extends TaggedRunnable {

    final Context appContext;
    final String defValue;
    final String key;
    final PreferencesProvider preferencesProvider;
    final AtomicReference value;

    WriteStringPrefTask(PreferencesProvider provider, AtomicReference reference, Context context, String
            key, String defValue) {
        this.preferencesProvider = provider;
        this.value = reference;
        this.appContext = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // Allows disk writes on this thread, which under StrictMode also allows disk reads, and
        // keeps the old policy so it can be restored.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

        try {
            SharedPreferences preferences = this.preferencesProvider.getPreferences(
                    this.appContext);
            // getString returns defValue when the key is absent and throws ClassCastException when
            // a non-string value is stored under it.
            this.value.set(preferences.getString(this.key, this.defValue));
        } finally {
            // Restored in finally, so the looser policy does not outlive this lookup, even when it
            // throws.
            StrictMode.setThreadPolicy(policy);
        }

    }
}
