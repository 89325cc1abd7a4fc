package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A value read on each {@link #get()}, which may be null. map() gives a source of the mapped value
 * (or the default when this one is null); observe() gives a task that hands a non-null value to
 * the consumer.
 */
public interface ValueSource<T> extends Supplier<T> {

    <R> ValueSource<R> map(Function<? super T, ? extends R> mapper, R defaultValue);

    Runnable observe(Consumer<T> consumer);

    /**
     * With no default, a null source value maps to null.
     */
    default <R> ValueSource<R> map(Function<? super T, ? extends R> mapper) {
        return map(mapper, null);
    }

    /**
     * mapOr and mapOrElse both do exactly what map does with a default.
     */
    default <R> ValueSource<R> mapOr(Function<? super T, ? extends R> mapper, R defaultValue) {
        return map(mapper, defaultValue);
    }

    default <R> ValueSource<R> mapOrElse(Function<? super T, ? extends R> mapper, R defaultValue) {
        return map(mapper, defaultValue);
    }

    /**
     * Same as observe.
     */
    default Runnable toRunnable(Consumer<T> consumer) {
        return observe(consumer);
    }
}
