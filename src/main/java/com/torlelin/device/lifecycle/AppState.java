/*
 * The two states an AppEvent can report: background or foreground.
 */
package com.torlelin.device.lifecycle;

public enum AppState {

	BACKGROUND,
	FOREGROUND
}
