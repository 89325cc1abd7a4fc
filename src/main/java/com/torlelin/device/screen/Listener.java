package com.torlelin.device.screen;

/**
 * Base listener interface
 */
public interface Listener {
}
