package com.torlelin.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most a given number of entries, dropping the least recently used one.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final int maxSize;

	public LRUMap(int maxSize) {
		// accessOrder true: a get also moves an entry to the end, so the eldest entry is the least
		// recently used one, not the first inserted.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	/** A synchronized map of at most maxSize entries. */
	public static <K, V> Map<K, V> createLRUMap(int maxSize) {
		// The wrapper is needed because even get changes an access-ordered map; iterating over it
		// still needs a synchronized block on the returned map.
		return Collections.synchronizedMap(new LRUMap<K, V>(maxSize));
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after each put, so at most one entry drops per insert and the size stays at
		// maxSize; a maxSize of 0 keeps nothing.
		return size() > maxSize;
	}
}
