/*
 * Checked exception that offers the standard Exception constructor forms, so callers must catch or
 * declare it.
 */
package com.torlelin.lcmt.qcrest;

/**
 * Exception thrown when logins are performed in the wrong order
 */
public class LoginOrderException extends Exception {

    public LoginOrderException() {
    }

    public LoginOrderException(String message) {
        super(message);
    }

    public LoginOrderException(Throwable cause) {
        super(cause);
    }

    public LoginOrderException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoginOrderException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Fixed serialization id; serialized instances stay compatible while it is unchanged.
     */
    private static final long serialVersionUID = 3581000420018796676L;
}
