package com.apptimize;

import android.content.SharedPreferences;

/** A change made to the SDK's preferences inside one edit. */
interface PreferencesEditorAction {
    void apply(SharedPreferences preferences, SharedPreferences.Editor editor);
}
