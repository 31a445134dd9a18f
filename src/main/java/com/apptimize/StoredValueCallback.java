package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Reads the stored id, creating and storing a new random one when there is none. */
class StoredValueCallback implements PreferencesEditorAction {
    private final AtomicReference<String> result;

    StoredValueCallback(AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        String value = preferences.getString(DeviceInfo.stringTable[37], null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            editor.putString(DeviceInfo.stringTable[37], value);
        }
        result.set(value);
    }
}
