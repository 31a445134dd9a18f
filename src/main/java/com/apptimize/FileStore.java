package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** Marker files in the app's files dir. */
final class FileStore {
    static final String TAG = FileStore.class.getSimpleName();

    private FileStore() {
    }

    static File getDirectory(Context context) {
        return context.getFilesDir();
    }

    static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    // Reads and deletes the marker file
    static SnapshotInfo loadSnapshot(Context context, AppSession session, String name) {
        return load(context, name, false);
    }

    // Reads the marker file and leaves a fresh empty one
    static SnapshotInfo loadSecondarySnapshot(Context context, AppSession session, String name) {
        return load(context, name, true);
    }

    private static SnapshotInfo load(Context context, String name, boolean reset) {
        AtomicReference<SnapshotInfo> info = new AtomicReference<>();
        new FileFlagReader(context, name, info, reset).run();
        return info.get();
    }
}
