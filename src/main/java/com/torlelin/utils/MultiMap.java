/*
 * Maps each key to a collection of values, guarded by a read-write lock that the subclass
 * supplies. add creates the key's collection through the CollectionFactory on first use, and
 * remove drops the key once its collection is empty. Readers receive copies taken under the read
 * lock, so later iteration never touches the shared collections.
 */
package com.torlelin.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.torlelin.logging.LambdaLogger;

public abstract class MultiMap<K, V> {
	private static Lazy<LambdaLogger> logger = new Lazy<>(() -> LambdaLogger.getLogger(MultiMap.class));

	private final Map<K, Collection<V>> map;
	private final CollectionFactory<V> factory;
	private final ReadWriteLock lock;

	/**
	 * Both factory methods build a LockedMultiMap, so the map is guarded by a
	 * ReentrantReadWriteLock.
	 */
	public static <K1, V1> MultiMap<K1, V1> create(CollectionFactory<V1> factory) {
		return new LockedMultiMap<>(factory);
	}

	public static <K1, V1> MultiMap<K1, V1> createAlternate(CollectionFactory<V1> factory) {
		return new LockedMultiMap<>(factory);
	}

	protected MultiMap(CollectionFactory<V> factory, ReadWriteLock lock) {
		super();
		this.factory = factory;
		this.map = new HashMap<>();
		this.lock = lock;
	}

	public boolean add(K key, V value) {
		try {
			lock.writeLock().lock();
			Collection<V> values = map.get(key);
			if (values == null) {
				values = factory.allocateCollection();
				map.put(key, values);
            }
			// Returns the collection's own add result, e.g. false for a duplicate when the factory
			// supplies a set.
			return values.add(value);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public boolean remove(K key, V value) {
		try {
			lock.writeLock().lock();
			Collection<V> values = map.get(key);
			if (values != null && values.remove(value)) {
				if (values.isEmpty()) {
					// Removing the emptied key means a key with no values leaves no entry behind.
					map.remove(key);
				}
				return true;
			} else {
				return false;
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * The consumer runs while the read lock is held. With ReentrantReadWriteLock it must not call
	 * add, remove or removeAll on this map, because a read lock cannot be upgraded to a write lock
	 * and the call would block forever.
	 */
	public void forEachValue(K key, Consumer<? super V> consumer) {
		try {
			Collection<V> values;
			lock.readLock().lock();
			values = map.get(key);
			if (values != null) {
				for (V v : new ArrayList<>(values)) { // iterate over a copy of the collection
					consumer.accept(v);
				}
			}
		} finally {
			lock.readLock().unlock();
		}
	}

    public Stream<V> stream2(K key) {
        try {
            Collection<V> values;
            lock.readLock().lock();
            values = map.get(key);
            if (values == null) {
                values = Collections.emptySet();
            }
            // The stream runs over a copy, so it can be consumed after the lock is released and
            // does not reflect later changes.
            return new ArrayList<>(values).stream();
        } finally {
            lock.readLock().unlock();
        }
    }


	public Collection<V> getValues(K key) {
		try {
			lock.readLock().lock();
			Collection<V> values = map.get(key);
			if (values == null) {
				return Collections.emptySet();
			} else {
				// Callers get a read-only snapshot, or an empty set when the key is absent.
				return Collections.unmodifiableCollection(new ArrayList<>(values));
			}
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean containsValue(K key, V value) {
		try {
			lock.readLock().lock();
			Collection<V> values = map.get(key);
			return values != null && values.contains(value);
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean isEmpty(K key) {
		try {
			lock.readLock().lock();
			Collection<V> values = map.get(key);
			return values == null || values.isEmpty();
		} finally {
			lock.readLock().unlock();
		}
	}

	public Collection<V> removeAll(K key) {
		try {
			lock.writeLock().lock();
			// Returns the removed collection itself, or null when the key had no values.
			return map.remove(key);
		} finally {
			lock.writeLock().unlock();
		}
	}

}
