/*
 * BaseCache guarded by one lock serving reads and writes.
 */
package com.torlelin.utils;

class LockedCache<K,V> extends BaseCache<K, V> {
    LockedCache(CachedChunk<V> manager) {
        super(manager, new SharedReadWriteLock());
    }
}
