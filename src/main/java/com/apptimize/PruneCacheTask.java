package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class PruneCacheTask extends TaggedRunnable {
    final Set val$neededUris;
    final ImageLoader this$0;

    PruneCacheTask(ImageLoader imageLoader, Set set) {
        this.this$0 = imageLoader;
        this.val$neededUris = set;
    }

    @Override
    public void run() {
        int abort = ImageCache.flowFlag;
        Set keepers = new HashSet();
        for (URI srcUri : (Set<URI>) this.val$neededUris) {
            keepers.add(this.this$0.toFileName(srcUri));
            if (abort != 0) {
                break;
            }
        }
        if (ImageLoader.getCacheDir(this.this$0.context).equals(this.this$0.context.getFilesDir())) {
            return; // a blank cache dir name leaves the app's files dir: its files are not the cache's
        }
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            for (File f : ImageLoader.getCacheDir(this.this$0.context).listFiles()) {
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
