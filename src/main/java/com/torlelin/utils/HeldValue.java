package com.torlelin.utils;

/**
 * A value source that holds its value.
 */
abstract class HeldValue<T> extends BaseValue<T, T, T> {
    private final T value;

    HeldValue(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        // Returns the same value on every call, as fixed at construction.
        return value;
    }
}
