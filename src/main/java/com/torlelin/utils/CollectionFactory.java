/*
 * Supplies the collection MultiMap creates for a key on its first add.
 */
package com.torlelin.utils;

import java.util.Collection;

public interface CollectionFactory<V> {
	Collection<V> allocateCollection();
}
