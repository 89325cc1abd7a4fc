package com.torlelin.utils;

/**
 * Makes the value a cache holds for a key it does not have yet.
 */
interface CachedChunk<V> {
    /**
     * Runs under the cache's write lock for a key the cache does not hold yet.
     */
    V load(Object key);
}
