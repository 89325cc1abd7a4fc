/*
 * Thread that reads a process's standard output as UTF-8 lines. Each line RecordedEvent.parseLine
 * accepts becomes an event stamped with eventSink as its screenState and is handed to every
 * listener in array order, on this thread. process and listeners must be set before start, and
 * errors end the loop, being logged only if stop was not set.
 */
package com.torlelin.recorder;

import com.torlelin.imagestudio.ErrorLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

class ProcessOutputReader extends Thread {
	public RecordEventListener[] listeners;
	public Process process;
	public boolean stop = false;
	public ScreenRecorderThread eventSink = null;

	@Override
	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line = null;
			
			while(((line = reader.readLine()) != null) & !stop){
				RecordedEvent event = new RecordedEvent();
				if (event.parseLine(line)) {
					event.screenState = eventSink;
					for (RecordEventListener listener : listeners) {
						listener.onRecordEvent(event);
					}
				}
			}	
		} catch (Exception e) {
			if (!stop) {
				ErrorLogger.getInstance().logError(e);
			}
		}
	}
}
