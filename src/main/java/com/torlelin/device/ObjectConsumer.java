/*
 * A one-method callback taking any object, so a lambda can implement it.
 */
package com.torlelin.device;

public interface ObjectConsumer {
    void accept(Object value);
}
