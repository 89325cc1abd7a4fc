package com.torlelin.node.server.operations;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered LRU map of dumps. It evicts the least recently used entry once the total size
 * passes 5 * 1024 * 1024 = 5,242,880 characters.
 */
public class DumpCache extends LinkedHashMap<Integer, CachedDump> {

    private static DumpCache instance = new DumpCache(5 * 1024 * 1024);

    public static DumpCache getInstance() {
        return instance;
    }

    private int maxCacheSize;

    private DumpCache(int maxSize) {
        super(16, 0.75f, true);
        this.maxCacheSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Integer, CachedDump> eldest) {
        // Re-sums all entries, including the new one, on every put. Only one entry is removed per
        // put.
        return values().stream().mapToInt(CachedDump::getSize).sum() > maxCacheSize;
    }
}
