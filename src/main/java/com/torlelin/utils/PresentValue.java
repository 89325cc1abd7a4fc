package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

final class PresentValue<T> extends HeldValue<T> {
    PresentValue(T value) {
        super(value);
    }

    /**
     * Returns the present value transformed by the mapper, or the default value when it is null.
     */
    @Override
    public <R> ValueSource<R> map(Function<? super T, ? extends R> mapper, R defaultValue) {
        T value = get();
        return new PresentValue<>(value == null ? defaultValue : mapper.apply(value));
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
