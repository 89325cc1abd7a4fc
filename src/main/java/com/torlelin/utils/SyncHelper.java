package com.torlelin.utils;

import java.util.function.Supplier;

/**
 * Runs code synchronized on a monitor.
 */
public final class SyncHelper {
    private SyncHelper() {
    }

    public static <T> T callSynchronized(Object monitor, Supplier<T> action) {
        // A null monitor throws NullPointerException before the action runs.
        synchronized (monitor) {
            return action.get();
        }
    }
}
