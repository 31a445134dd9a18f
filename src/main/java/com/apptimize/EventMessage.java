package com.apptimize;

import android.content.SharedPreferences;

/** Stores the given token (the user id) where DeviceInfo.getSavedToken reads it; null removes it. */
class EventMessage implements PreferencesEditorAction {
    private final String value;

    EventMessage(String value) {
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        if (value == null) {
            editor.remove(DeviceInfo.stringTable[46]);
        } else {
            editor.putString(DeviceInfo.stringTable[46], value);
        }
    }
}
