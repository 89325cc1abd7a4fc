package com.torlelin.utils;

/**
 * The wait ran out of time; the payload is the output buffered so far.
 */
public class TimeoutResult extends Result {
    public TimeoutResult(ProcessOutput output) {
        super(output);
    }

    /**
     * The status is fixed, whatever the buffered output holds.
     */
    @Override
    public ExitStatus getStatus() {
        return ExitStatus.TIMEOUT;
    }
}
