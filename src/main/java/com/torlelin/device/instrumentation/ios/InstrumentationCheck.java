package com.torlelin.device.instrumentation.ios;

/** Whether an iOS app's binary can be instrumented. */
public enum InstrumentationCheck {
	/**
	 * YES only for a binary that checkInstrumentation finds unencrypted.
	 */
	YES, NO
}
