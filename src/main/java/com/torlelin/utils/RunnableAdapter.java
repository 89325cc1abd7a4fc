/*
 * Adapts a Runnable to Callable: call runs it and always returns null.
 */
package com.torlelin.utils;

import java.util.concurrent.Callable;

final class RunnableAdapter implements Callable<Object> {
    final Runnable runnable;
    RunnableAdapter(Runnable runnable) { this.runnable = runnable; }
    @Override
    public Object call() { runnable.run(); return null; }
}
