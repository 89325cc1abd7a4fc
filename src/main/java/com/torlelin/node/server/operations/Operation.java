package com.torlelin.node.server.operations;

/**
 * Handles one command type. It receives the whole JSON command text and returns the response
 * message, which may be null.
 */
public interface Operation {
    public String operate(String message);
}
