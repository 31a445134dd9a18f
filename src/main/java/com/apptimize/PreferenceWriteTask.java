/*
 * Applies one editor action to the provider's SharedPreferences and commits it synchronously.
 * StrictMode disk writes are allowed only around the edit and the commit.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PreferenceWriteTask extends TaggedRunnable {
    final PreferencesProvider provider;
    final Context appContext;
    final PreferencesEditorAction modifier;

    PreferenceWriteTask(PreferencesProvider provider, Context appContext, PreferencesEditorAction modifier) {
        this.provider = provider;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        SharedPreferences preferences = provider.getPreferences(appContext);
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            SharedPreferences.Editor editor = preferences.edit();
            modifier.apply(preferences, editor);
            editor.commit();
        } finally {
            // Restores the caller's thread policy even if the modifier or the commit throws; the
            // commit's boolean result is not checked.
            StrictMode.setThreadPolicy(policy);
        }
    }
}
