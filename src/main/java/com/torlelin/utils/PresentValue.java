package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

final class PresentValue<T> extends HeldValue<T> {
    PresentValue(T value) {
        super(value);
    }

    /**
     * Returns the default value without calling the mapper.
     */
    @Override
    public <R> ValueSource<R> map(Function<? super T, ? extends R> mapper, R defaultValue) {
        return new PresentValue<>(defaultValue);
    }

    /**
     * Observing returns a task that does nothing, so the consumer is never called.
     */
    @Override
    public Runnable observe(Consumer<T> consumer) {
        return () -> {
        };
    }
}
