/*
 * Runnable that reads the source once per run and passes the value to the consumer, skipping null
 * values.
 */
package com.torlelin.utils;

import java.util.function.Consumer;

class ValueConsumerTask implements Runnable {

    final Consumer consumer;
    final BaseValue source;

    ValueConsumerTask(BaseValue source, Consumer consumer) {
        this.source = source;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        Object value = source.get();
        if (value != null)
            consumer.accept(value);
    }
}
