/*
 * Derives its value from another source on every get, so it follows changes in that source; a null
 * source value returns the default without calling the mapper.
 */
package com.torlelin.utils;

import java.util.function.Function;

class MappedValue<S, T, R> extends BaseValue<S, T, R> {

    private final ValueSource<T> source;
    private final Function<? super T, ? extends R> mapper;
    private final R defaultValue;

    MappedValue(ValueSource<T> source, Function<? super T, ? extends R> mapper, R defaultValue) {
        this.source = source;
        this.mapper = mapper;
        this.defaultValue = defaultValue;
    }

    @Override
    public R get() {
        T sourceValue = source.get();
        return (sourceValue == null) ? defaultValue : mapper.apply(sourceValue);
    }
}
