/*
 * Possible alert handling choices; NONE is the starting and reset state.
 */
package com.torlelin.image.agent.appiphone.alert;

public enum HandlingAction {
	DISMISS, ACCEPT, CUSTOM, NONE;
}
