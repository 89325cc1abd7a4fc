/*
 * Gives value sources their default observe and map: observe wraps this source in a
 * ValueConsumerTask, and map wraps it in a MappedValue that reads it on demand.
 */
package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

abstract class BaseValue<S, T, R> implements ValueSource<R> {

    @Override
    public Runnable observe(Consumer<R> consumer) {
        return new ValueConsumerTask(this, consumer);
    }

    @Override
    public <R1> ValueSource<R1> map(Function<? super R, ? extends R1> mapper, R1 defaultValue) {
        return new MappedValue<>(this, mapper, defaultValue);
    }

}
