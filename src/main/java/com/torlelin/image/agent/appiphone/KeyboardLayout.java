/*
 * Keyboard layouts KeyboardTyper detects and switches between; ERROR means unrecognised.
 */
package com.torlelin.image.agent.appiphone;

public enum KeyboardLayout {
    UNKNOWN,
    LOCAL_LANG,
    ENGLISH,
    ENGLISH_CAP,
    NUMBERS,
    SYMBOLS,
    ERROR
}
