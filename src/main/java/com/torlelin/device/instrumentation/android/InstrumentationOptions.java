package com.torlelin.device.instrumentation.android;

/**
 * Options of an instrumented install.
 */
public class InstrumentationOptions {
}
