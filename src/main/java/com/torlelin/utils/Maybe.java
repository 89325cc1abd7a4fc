package com.torlelin.utils;

/**
 * Starts a chain of {@link ValueSource} calls from a value that may be null.
 */
public final class Maybe {
    private Maybe() {
    }

    public static <T> ValueSource<T> of(T value) {
        return new ConstantValue<>(value);
    }

    public static <T> ValueSource<T> ofNullable(T value) {
        // Same as of. Both wrap the value, null included.
        return of(value);
    }
}
