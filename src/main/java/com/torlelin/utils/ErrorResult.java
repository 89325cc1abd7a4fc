package com.torlelin.utils;

/**
 * Starting or reading the process threw; the payload is the exception.
 */
public class ErrorResult extends Result {
    public ErrorResult(Exception ex) {
        super(ex);
    }

    @Override
    public ExitStatus getStatus() {
        // Always EXCEPTION. The payload is the exception passed in.
        return ExitStatus.EXCEPTION;
    }
}
