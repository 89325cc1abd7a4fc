package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Runs code and hands any exception it throws to a handler instead of the caller.
 */
public final class Safely {
    public interface Action {
        void run() throws Exception;
    }

    public interface Getter<T> {
        T get() throws Exception;
    }

    private Safely() {
    }

    /**
     * Only Exception is caught; Errors still reach the caller.
     */
    public static void run(Action action, Consumer<Exception> onError) {
        try {
            action.run();
        } catch (Exception ex) {
            onError.accept(ex);
        }
    }

    /**
     * Whatever the handler returns stands in for the result of the failed getter.
     */
    public static <T> T get(Getter<T> getter, Function<Exception, T> onError) {
        try {
            return getter.get();
        } catch (Exception ex) {
            return onError.apply(ex);
        }
    }
}
