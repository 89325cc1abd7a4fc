package com.torlelin.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * A cache whose missing values are loaded by its chunk manager, guarded by a read-write lock.
 */
abstract class BaseCache<K, V> {
    private final Map<K, V> values = new HashMap<>();
    private final CachedChunk<V> manager;
    private final ReadWriteLock lock;

    BaseCache(CachedChunk<V> manager, ReadWriteLock lock) {
        this.manager = manager;
        this.lock = lock;
    }

    public V get(K key) {
        // Most lookups hit here, and several readers may hold the read lock at once.
        V value = LockUtils.callLocked(lock.readLock(), () -> values.get(key));
        if (value != null)
            return value;
        // computeIfAbsent runs under the write lock. A key loaded by another thread between the
        // two locks is not loaded again. A null from load is not stored, so the next get tries to
        // load it again.
        return LockUtils.callLocked(lock.writeLock(), () -> values.computeIfAbsent(key, manager::load));
    }

    public void clear() {
        LockUtils.runLocked(lock.writeLock(), values::clear);
    }
}
