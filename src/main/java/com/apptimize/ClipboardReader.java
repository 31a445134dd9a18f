package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/** Reads the primary clip on a thread of its own that has a looper, for callers off the main thread. */
class ClipboardReader extends Thread {
    private final Context context;
    private final AtomicReference<ClipData> result;

    ClipboardReader(Context context, AtomicReference<ClipData> result) {
        this.context = context;
        this.result = result;
    }

    @Override
    public void run() {
        Looper.prepare();
        try {
            ClipboardManager manager = context.getSystemService(ClipboardManager.class);
            if (manager != null) {
                result.set(manager.getPrimaryClip());
            }
        } catch (SecurityException | NullPointerException e) {
            Logger.notice(DeviceInfo.tag, String.valueOf(e));
        }
    }
}
