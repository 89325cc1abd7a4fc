package com.torlelin.imagestudio.app;

/**
 * How an app was started, as told to {@link Analytics}.
 */
public enum ActionType {
	/**
	 * Only the name appears, in the line that Analytics.track logs.
	 */
	LAUNCH, INSTRUMENTED, DEBUG
}
