/*
 * Value source that returns the value fixed at construction on every get, null included.
 */
package com.torlelin.utils;

final class ConstantValue<T> extends BaseValue<T, T, T> {
    private final T value;

    ConstantValue(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }

}
