/*
 * Checks for a named flag file in the FileStore location. If the file exists, its first token and
 * modification time go into the shared AtomicReference as a SnapshotInfo, and the file is deleted.
 * When reset is true, an empty file is then created under the same name. The whole run takes place
 * with StrictMode disk writes allowed, and the previous policy is restored at the end.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

final class FileFlagReader extends TaggedRunnable
{
    final String filename;
    final AtomicReference fileFlagInfo;
    final Context context;
    final boolean reset;
    private static final String[] logMessages;
    
    FileFlagReader(final Context context, final String filename, final AtomicReference fileFlagInfo, final boolean reset) {
        this.context = context;
        this.filename = filename;
        this.fileFlagInfo = fileFlagInfo;
        this.reset = reset;
    }
    
    @Override
    public void run() {
        // allowThreadDiskWrites also permits disk reads; the returned old policy is restored in
        // finally whatever happens.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final File file = FileStore.getFile(this.context, this.filename);
            if (file.exists()) {
                // readFirstToken returns null if reading fails; the SnapshotInfo is stored anyway
                // with that null token.
                final String firstToken = CommonUtils.readFirstToken(file);
                // lastModified is read before the delete, because a deleted file reports 0.
                this.fileFlagInfo.set(new SnapshotInfo(new Date(file.lastModified()), firstToken, null));
                file.delete();
                Logger.debug(FileStore.TAG, FileFlagReader.logMessages[0] + file.getAbsolutePath());
            }
            // This runs whether or not a file was found, so after a run with reset the file exists
            // again unless creation failed, and the next run reads and replaces it. Exceptions
            // from createNewFile are dropped.
            if (this.reset) {
                try {
                    file.createNewFile();
                    Logger.debug(FileStore.TAG, FileFlagReader.logMessages[1] + file.getAbsolutePath());
                }
                catch (Exception ex) {}
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
    
    // Strings are stored masked with a repeating five-value XOR key.
    private static String decode(final String masked) {
        // Keys cycle through 75, 89, 4, 84 and 122; for example, index 5 wraps back to 5 % 5 = 0,
        // giving key 75.
        final char[] chars = masked.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
    
    static {
        // Entry 0 is logged after a delete and entry 1 after a create.
        logMessages = new String[] { decode(""), decode("") };
    }
}
