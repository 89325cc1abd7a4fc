package com.torlelin.utils;

import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

/**
 * Runs code while holding a lock.
 */
public final class LockUtils {
    private LockUtils() {
    }

    public static void runLocked(Lock lock, Runnable action) {
        // Taken before the try, so a failed lock() never reaches unlock().
        lock.lock();
        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }

    public static void withLock(Lock lock, Runnable action) {
        // Same as runLocked.
        runLocked(lock, action);
    }

    public static <T> T callLocked(Lock lock, Supplier<T> action) {
        lock.lock();
        try {
            return action.get();
        } finally {
            lock.unlock();
        }
    }
}
