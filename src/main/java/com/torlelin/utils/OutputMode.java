package com.torlelin.utils;

/**
 * Which output streams of a process are read.
 */
public enum OutputMode {
    STDOUT, STDERR, BOTH;

    public boolean includes(OutputMode mode) {
        // BOTH includes every mode, while STDOUT includes only STDOUT. So STDOUT.includes(BOTH) is
        // false.
        return this == mode || this == BOTH;
    }
}
