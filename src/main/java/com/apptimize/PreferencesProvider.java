/*
 * One shared access point to a private SharedPreferences file named after this class, opened
 * through the application context so that any Context reaches the same file. Reads go through
 * WriteStringPrefTask, which fills an AtomicReference, and edits go through PreferenceWriteTask
 * with a PreferencesEditorAction. Both tasks run directly on the caller's thread.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

/** The SDK's SharedPreferences: reads and edits run synchronously with disk access allowed. */
class PreferencesProvider {
    private static final PreferencesProvider instance = new PreferencesProvider();

    static PreferencesProvider getInstance() {
        return instance;
    }

    SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PreferencesProvider.class.getName(), Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defValue) {
        AtomicReference<String> value = new AtomicReference<>();
        new WriteStringPrefTask(this, value, context, key, defValue).run();
        // The reference starts as null, so null comes back if the task stores nothing.
        return value.get();
    }

    void putString(Context context, final String key, final String value) {
        runWithPreferences(context, new PreferencesEditorAction() {
            @Override
            public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
                // Only stages the value on the editor that the task supplies.
                editor.putString(key, value);
            }
        });
    }

    void runWithPreferences(Context context, PreferencesEditorAction action) {
        new PreferenceWriteTask(this, context, action).run();
    }
}
