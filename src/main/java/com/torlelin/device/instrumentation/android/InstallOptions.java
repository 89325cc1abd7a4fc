package com.torlelin.device.instrumentation.android;

/**
 * Options of an application install, handed on to the cloud install.
 */
public class InstallOptions extends InstrumentationOptions {
}
