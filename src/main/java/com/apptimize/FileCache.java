package com.apptimize;

import java.io.File;

/** The directory the SDK's file cache lives in, made when it is set. */
final class FileCache {
    private static volatile File directory;

    static void setDirectory(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.warn(FileCache.class.getSimpleName(), "cannot create " + dir);
        }
        directory = dir;
    }

}
