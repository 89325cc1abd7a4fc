package com.torlelin.utils;

/**
 * The output ended; the payload is the remaining output (or the file it went to).
 */
public class EndOfOutputResult extends Result {
    public EndOfOutputResult(Object output) {
        super(output);
    }

    @Override
    public ExitStatus getStatus() {
        // Always END_OF_OUTPUT, whatever the payload is.
        return ExitStatus.END_OF_OUTPUT;
    }
}
