/*
 * Supplies MultiMap with a ReentrantReadWriteLock, so reads can run together while writes are
 * exclusive.
 */
package com.torlelin.utils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

class LockedMultiMap<K, V> extends MultiMap<K, V> {

	LockedMultiMap(CollectionFactory<V> factory) {
		super(factory, new ReentrantReadWriteLock());
	}

}
