/*
 * Runs an external process on its own thread and collects what the process writes to stderr, line
 * by line, into a shared buffer. Stdout is read and thrown away on a daemon thread so the process
 * does not block on a full output pipe. Callers start the thread, wait on it, then call getResult
 * to copy the buffer into the returned result.
 */
package com.torlelin.device.instrumentation;

import com.torlelin.device.instrumentation.android.InstrumentationResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class CommandRunner extends Thread {
	final InstrumentationResult state = new InstrumentationResult();
	final ProcessBuilder builder;
	final StringBuilder output = new StringBuilder();
	
	CommandRunner(ProcessBuilder builder) {
		super("STCUTe Runner");
		this.builder = builder;
	}

	@Override
	public void run() {
		try {
			// Keeps stderr on its own stream, so the reader below sees only stderr while the
			// drainer takes stdout.
			builder.redirectErrorStream(false);
			
			state.process = builder.start();
			
			final InputStream stdout = state.process.getInputStream();
			Thread drainer = new Thread("STCUTe Runner stdout") {
				@Override
				public void run() {
					try {
						byte[] buffer = new byte[8192];
						while (stdout.read(buffer) != -1) {
							// output on stdout is not kept
						}
						stdout.close();
					} catch (Exception e) {
						// stream closed or process gone
					}
				}
			};
			drainer.setDaemon(true);
			drainer.start();
			
			String s;
			BufferedReader reader = new BufferedReader(new InputStreamReader(state.process.getErrorStream(), "UTF-8"));
			while (null != (s = reader.readLine())) {
				output.append(s);
				output.append("\n");
			}
			reader.close();
		} catch (Exception e) {
			// The exception's cause is appended to the buffer, so a failure shows up in the result
			// text instead of being thrown.
			output.append(e.getCause());
		}
	}
	
	/**
	 * Copies whatever has been collected so far into state.result; ProcessWaiter calls it while
	 * the thread still runs, so a call can return a partial snapshot.
	 */
	InstrumentationResult getResult() {
		state.result = output.toString();
		return state;
	}
}
