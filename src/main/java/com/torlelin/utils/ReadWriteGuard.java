package com.torlelin.utils;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

/**
 * A read-write lock with explicit lock/unlock calls and a helper that runs a function under the
 * read lock.
 */
public class ReadWriteGuard {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Each lock must be paired with an unlock by the same thread, or the unlock throws
     * IllegalMonitorStateException.
     */
    public void readLock() {
        lock.readLock().lock();
    }

    public void readUnlock() {
        lock.readLock().unlock();
    }

    public void writeLock() {
        lock.writeLock().lock();
    }

    public void writeUnlock() {
        lock.writeLock().unlock();
    }

    /**
     * Runs under the read lock, so several of these calls may run at once but never during a write
     * lock.
     */
    public <A, R> R readLocked(Function<A, R> function, A argument) {
        readLock();
        try {
            return function.apply(argument);
        } finally {
            readUnlock();
        }
    }
}
