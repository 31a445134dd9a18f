package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/** Lock among the threads of this process only. */
class DefaultLock implements ProcessLock {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void lock() {
        lock.lock();
    }

    @Override
    public void unlock() {
        lock.unlock();
    }
}
