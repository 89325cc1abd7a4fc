/*
 * ReadWriteLock handing out one SharedLock, built with this, as both the read and the write lock.
 */
package com.torlelin.utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

class SharedReadWriteLock implements ReadWriteLock {
    private final Lock lock = new SharedLock(this);

    @Override
    public Lock readLock() {
        return lock;
    }

    @Override
    public Lock writeLock() {
        return lock;
    }
}
