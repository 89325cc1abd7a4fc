package com.torlelin.utils;

import java.util.Collection;

/**
 * A collection that is only changed or read under its guard's lock.
 */
public class GuardedCollection<C extends Collection<?>> extends LockedValue<C> {
    public GuardedCollection(C collection) {
        // The collection is shared as is, not copied.
        super(collection);
    }
}
