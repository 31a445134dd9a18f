/*
 * Keeps one JSON document in a single file. Writes go to a ".tmp" sibling and are then renamed
 * over the target. All methods lock the instance, so a load never sees a half-done save from
 * another thread of this object.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON document kept in one file. */
class StorageProvider {
    private static final String TAG = StorageProvider.class.getSimpleName();
    private final File file;

    StorageProvider(File file) {
        this.file = file;
    }

    /** The stored document, or null if there is none or it cannot be read. */
    synchronized JSONObject load() {
        // A missing file, a read error and malformed JSON all give null, so callers cannot tell
        // them apart.
        if (!file.exists()) {
            return null;
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Logger.warn(TAG, "cannot read " + file, e);
            return null;
        }
    }

    synchronized boolean save(JSONObject json) {
        // For example, "source.json" is written through "source.json.tmp".
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.warn(TAG, "cannot write " + file, e);
            return false;
        }
        // The result is renameTo's: true only when the temporary file took the target's place.
        return tmp.renameTo(file);
    }

    synchronized void clear() {
        // delete's result is not checked, and a file that is already missing stays missing.
        file.delete();
    }
}
