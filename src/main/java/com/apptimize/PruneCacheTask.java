/*
 * Deletes each file in the image cache directory whose name does not match the cache file name of
 * a needed URI. Names come from the loader's toFileName, so only files named for a URI in the set
 * survive.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class PruneCacheTask extends TaggedRunnable {
    final Set neededUris;
    final ImageLoader imageLoader;

    PruneCacheTask(ImageLoader imageLoader, Set neededUris) {
        this.imageLoader = imageLoader;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        // The flag is read once; when it is nonzero, only the first URI is kept and only the first
        // file is checked.
        int abort = ImageCache.flowFlag;
        Set keepers = new HashSet();
        for (URI srcUri : (Set<URI>) this.neededUris) {
            keepers.add(this.imageLoader.toFileName(srcUri));
            if (abort != 0) {
                break;
            }
        }
        if (ImageLoader.getCacheDir(this.imageLoader.context).equals(this.imageLoader.context.getFilesDir())) {
            return; // a blank cache dir name leaves the app's files dir: its files are not the cache's
        }
        // Disk writes are allowed for this thread during the deletes, and the old policy is
        // restored in finally even if a delete throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            for (File f : ImageLoader.getCacheDir(this.imageLoader.context).listFiles()) {
                if (!keepers.contains(f.getName())) {
                    f.delete();
                }
                if (abort != 0) {
                    break;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
