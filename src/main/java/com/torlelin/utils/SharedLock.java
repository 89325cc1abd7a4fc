package com.torlelin.utils;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The one reentrant lock that a {@link SharedReadWriteLock} hands out for both reading and writing.
 */
class SharedLock extends ReentrantLock {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so a deserialized lock comes back with a null owner.
     */
    final transient ReadWriteLock owner;

    SharedLock(ReadWriteLock owner) {
        this.owner = owner;
    }
}
