package com.torlelin.image;

/**
 * Enumeration of named colors
 */
public enum ColorName {
    /**
     * UNKNOWN is the first constant, so its ordinal is 0.
     */
    UNKNOWN,
    WHITE,
    BLACK,
    BLUE,
    GREEN,
    YELLOW,
    CYAN,
    MAGENTA,
    RED;

}
