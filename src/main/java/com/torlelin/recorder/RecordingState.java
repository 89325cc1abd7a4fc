/*
 * Read-only view of a recording's target application and its finished and recording flags.
 */
package com.torlelin.recorder;

public interface RecordingState {
	public String getApplication();

	public boolean isFinished();
	
	public boolean isRecording();
}
