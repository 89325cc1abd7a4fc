package com.torlelin.utils;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A value that is only used under its guard's write lock.
 */
public class LockedValue<T> extends ReadWriteGuard {
    private final T value;

    public LockedValue(T value) {
        this.value = value;
    }

    public <R> R apply(Function<? super T, R> function) {
        // Every function takes the write lock, even one that only reads. All uses of the value
        // therefore run one at a time.
        writeLock();
        try {
            return function.apply(value);
        } finally {
            writeUnlock();
        }
    }

    public <A, R> R apply(BiFunction<? super T, A, R> function, A argument) {
        return apply(v -> function.apply(v, argument));
    }

    /**
     * Same as apply with an argument.
     */
    public <A, R> R applyWith(BiFunction<? super T, A, R> function, A argument) {
        return apply(function, argument);
    }

    public <A, B, R> R applyWithPair(TriFunction<? super T, A, B, R> function, A first, B second) {
        return apply(v -> function.apply(v, first, second));
    }
}
