package com.torlelin.device.instrumentation.android;

/**
 * Follows the progress of an application install or instrumentation.
 */
public interface InstrumentationObserver {
}
