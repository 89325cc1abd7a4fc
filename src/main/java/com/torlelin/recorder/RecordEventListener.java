/*
 * Callback that notifyListeners invokes once per listener for each recorded event.
 */
package com.torlelin.recorder;

public interface RecordEventListener {
	void onRecordEvent(RecordedEvent event);
}
