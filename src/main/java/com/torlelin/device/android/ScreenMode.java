package com.torlelin.device.android;

/**
 * Modes sent by name as the value of the "screen_mode" command.
 */
public enum ScreenMode {
    RUN, PAUSE, ONCE, RATE_500, RATE_3000
}
