package com.torlelin.utils;

/**
 * How waiting on a process ended; see {@link Result}.
 */
public enum ExitStatus {
    /** The handle's condition accepted the output; the process still runs. */
    ACCEPTED,
    /** The output ended. */
    END_OF_OUTPUT,
    /** Starting or reading the process threw; the result holds the exception. */
    EXCEPTION,
    /** The wait timed out; the result holds the output read so far. */
    TIMEOUT
}
