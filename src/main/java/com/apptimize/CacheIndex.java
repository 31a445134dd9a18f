package com.apptimize;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/** Index of the image cache on disk: which images are stored there and which ones are in use. */
class CacheIndex {
    private final ImageCache owner;
    private final Set<URI> used = new HashSet<>();

    CacheIndex(ImageCache owner, Object unused) {
        this.owner = owner;
    }

    synchronized void touch(URI uri) {
        used.add(uri);
    }

    void markUsed(URI uri) {
        touch(uri);
    }

    // the image's download is over; keep its file
    void markDone(URI uri) {
        touch(uri);
    }

    boolean contains(URI uri) {
        ImageLoader loader = owner.downloader;
        return new File(ImageLoader.getCacheDir(loader.context), loader.toFileName(uri)).exists();
    }

    void put(URI uri, byte[] data) {
        owner.downloader.saveToDisk(uri, data);
        touch(uri);
    }

    /** Deletes the cached files of images not used by this process. */
    synchronized void removeMarkedEntries() {
        owner.downloader.prefetch(new HashSet<>(used));
    }
}
