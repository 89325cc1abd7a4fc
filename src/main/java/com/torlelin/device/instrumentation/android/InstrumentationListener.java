package com.torlelin.device.instrumentation.android;

/**
 * Observer of an instrumentation run, as handed to the Android device's install command.
 */
public interface InstrumentationListener extends InstrumentationObserver {
}
