/*
 * Contract for event recorders: register listeners and an event sink, start recording, pass events
 * in and kill; ProcessRecorder implements it.
 */
package com.torlelin.recorder;

public interface Recorder {
	void addListeners(RecordEventListener... listeners);

	void start(boolean instrumented, boolean bluetoothTest);

	void handleEvent(RecordedEvent event);

	void kill();

	void setEventSink(ScreenRecorderThread eventSink);

}
