/*
 * Guards work across the app's processes with an exclusive channel lock on a file, while a
 * ReentrantLock serializes this process's threads. Only the outermost lock opens the file and
 * takes the channel lock, and only the matching outermost unlock releases it.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

/** Lock shared by the app's processes: an exclusive lock on a file, taken by one thread of this process at a time. */
class FileLock implements ProcessLock {
    private final File file;
    private final ReentrantLock local = new ReentrantLock();
    private RandomAccessFile raf;
    private java.nio.channels.FileLock held;

    FileLock(File file) {
        this.file = file;
    }

    @Override
    public void lock() throws IOException {
        local.lock();
        // On re-entry the owning thread already holds the file lock, so only the hold count goes
        // up.
        if (local.getHoldCount() > 1) {
            return;
        }
        try {
            raf = new RandomAccessFile(file, "rw");
            held = raf.getChannel().lock();
        } catch (IOException | RuntimeException e) {
            // On failure the file and the local lock are released so the next caller starts clean,
            // and then the error is rethrown.
            release();
            local.unlock();
            throw e;
        }
    }

    @Override
    public void unlock() throws IOException {
        try {
            if (local.getHoldCount() == 1) {
                release();
            }
        } finally {
            local.unlock();
        }
    }

    private void release() throws IOException {
        try {
            if (held != null) {
                held.release();
            }
        } finally {
            held = null;
            if (raf != null) {
                raf.close();
                raf = null;
            }
        }
    }
}
