/*
 * Static slot for the active recording state; the recording manager's constructor fills it with
 * itself.
 */
package com.torlelin.recorder;

public class RecordingHolder {
	private static RecordingState current = null;

	public static RecordingState getCurrent() {
		return current;
	}

	public static void setCurrent(RecordingState recording) {
		current = recording;
	}
}
