package com.torlelin.cloudserver.api;

/**
 * Thrown by the cloud server when the user's tokens do not cover a reservation.
 */
public class NotEnoughTokensException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so facade methods can throw it without declaring it.
     */
    public NotEnoughTokensException(String message) {
        super(message);
    }
}
