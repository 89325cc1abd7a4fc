/*
 * Recorder backed by an external executable in the bin folder under the working directory; a
 * ProcessOutputReader thread turns its output into events for the registered listeners. start
 * launches one process and one reader, and kill stops both. Listeners and the event sink must be
 * in place before start.
 */
package com.torlelin.recorder;

import com.torlelin.imagestudio.ProcessKiller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ProcessRecorder implements Recorder {
	private static String executableName = "UIEventRecorder.exe";
	private ArrayList<RecordEventListener> listeners = new ArrayList<RecordEventListener>();

	private Process process = null;
	private ProcessOutputReader readerThread = null;
	private ScreenRecorderThread eventSink = null;

	public ProcessRecorder() {
		
	}
	
	@Override
	public void addListeners(RecordEventListener... listeners) {
		Collections.addAll(this.listeners, listeners);
	}


	@Override
	public void start(boolean instrumented, boolean bluetoothTest) {
		try {
			ProcessKiller.killAllTasks(executableName);
			readerThread = new ProcessOutputReader();
			readerThread.eventSink = eventSink;
			// Listeners are copied into an array here, so any added after start receive no events
			// from this run.
			readerThread.listeners = listeners.toArray(new RecordEventListener[listeners.size()]);
			process = Runtime.getRuntime().exec("bin\\" + executableName, null, new File(System.getProperty("user.dir")));
			readerThread.process = process;
			
			readerThread.start();
			
		} catch (Throwable e) {
			// Any failure while launching, checked or not, is rethrown unchanged.
			throw sneakyThrow(e);
		}
	}

	@Override
	public void handleEvent(RecordedEvent event) {
		
	}

	@Override
	public void kill() {
		if(readerThread != null){
			// Setting stop before destroying the process keeps the reader from logging any error
			// its read raises as the stream closes.
			readerThread.stop = true;
			readerThread = null;
		}
		if(process != null){
			process.destroy();
			process = null;
		}
	}

	@Override
	public void setEventSink(ScreenRecorderThread eventSink) {
		this.eventSink = eventSink;
	}

	// Rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so the original throwable itself is thrown; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
