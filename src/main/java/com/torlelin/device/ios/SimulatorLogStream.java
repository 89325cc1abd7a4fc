/*
 * Streams a simulator's system log. init spawns "xcrun simctl spawn <deviceId> log stream --style
 * json" through ProcessRunner and starts a thread running run, which copies each process result
 * into pendingOutput under bufferLock. getStream drains that buffer and joins it to any unfinished
 * tail from the previous call. It then splits the text into JSON objects by the shape of their
 * brace lines and turns each object that has the required keys into a LogEntry. init must run
 * before run or close, since both use the process handle it creates.
 */
package com.torlelin.device.ios;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class SimulatorLogStream extends ScreenClientRegistry implements Runnable {

	private static final com.torlelin.logging.LambdaLogger logger = com.torlelin.logging.LambdaLogger.getLogger(
			SimulatorLogStream.class);

	private final String deviceId;
	private final Lock bufferLock = new ReentrantLock();
	private com.torlelin.utils.ProcessHandle reader = null;
	/**
	 * Text from the process not yet parsed; guarded by bufferLock because the reader thread
	 * appends while getStream drains.
	 */
	private StringBuilder pendingOutput = new StringBuilder();
	/**
	 * Unparsed tail carried between getStream calls: an incomplete JSON object, plus a trailing
	 * newline when its last line was complete.
	 */
	private StringBuilder partialJson = null;

	protected SimulatorLogStream(String deviceId) {
		this.deviceId = deviceId;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void init() {
		com.torlelin.utils.ProcessRunner runner = com.torlelin.utils.ProcessRunner.getInstance();
		ProcessBuilder builder = new ProcessBuilder("xcrun","simctl","spawn",this.deviceId,"log","stream","--style","json");
		this.reader = new com.torlelin.utils.ProcessHandle();
		this.reader.setCondition(new LogLinePredicate(this));
		runner.startProcess(builder,com.torlelin.utils.OutputMode.BOTH,this.reader);
		// The thread starts only after the process handle is assigned, so run never reads a null
		// reader.
		new Thread(this,"Simulator log-stream reader of "+this.deviceId).start();
	}

	/**
	 * Appends each result's text before checking the status, so output delivered with the final
	 * non-ACCEPTED result is still kept; the loop ends at the first such status.
	 */
	@Override
	public void run() {
		com.torlelin.utils.Result result;
		while(true) {
			result = this.reader.waitForResult(com.torlelin.utils.concurrent.Duration.ofMillis(200L), com.torlelin.utils.concurrent.Duration.ofSeconds(90));
			appendOutput(result.result.toString());
			if(result.getStatus()!=com.torlelin.utils.ExitStatus.ACCEPTED) {
				break;
			}
		}
		logger.debug("Thread ",Thread.currentThread().getName()," is over because ",result.getStatus());
	}

	/**
	 * Synchronized like getStream, so the process is never terminated while a drain is in
	 * progress. Always returns true.
	 */
	@Override
	protected synchronized boolean close() {
		this.reader.terminate();
		return true;
	}

	@Override
	public synchronized Object getStream() {
		return drainEntries();
	}

	/**
	 * Returns the entries completed since the last call; the list is empty when no new output
	 * arrived, even if partialJson holds a partial object.
	 */
	private Iterable<com.torlelin.imagestudio.LogEntry> drainEntries() {
		final LinkedList<com.torlelin.imagestudio.LogEntry> entries = new LinkedList<>();
		try {
			this.bufferLock.lock();
			if (this.pendingOutput.length() <= 0) {
				return entries;
			}
			if (this.partialJson == null) {
				// No aliasing results because pendingOutput is replaced with a new builder just
				// below, still under the lock.
				this.partialJson = this.pendingOutput;
			} else {
				this.partialJson.append(this.pendingOutput);
			}

			// Swapping in a fresh builder lets the reader thread keep appending while the text is
			// parsed outside the lock.
			this.pendingOutput = new StringBuilder();

		} finally {
			this.bufferLock.unlock();
		}

		final String json = this.partialJson.toString();
		BufferedReader reader = new BufferedReader(new StringReader(json));
	

		
		StringBuilder entryBuilder = new StringBuilder();
		try {
			String line;
			// Lines are trimmed and joined with no separator, and the brace-only lines below mark
			// object boundaries. Example: lines "{", "\"a\" : 1", "}" build {"a" : 1, and the "}"
			// line completes it as {"a" : 1}.
			while ((line = reader.readLine()) != null) {
				line = line.trim();

				// A line separating two objects closes the current one and opens the next with the
				// brace that was on this line.
				if ("},{".equals(line) || ",{".equals(line) || "}{".equals(line)) {
					entryBuilder = parseEntry(entryBuilder, entries);
					entryBuilder.append('{');
					continue;
				}

				// A closing line ends the object; a "}" with nothing pending is ignored by
				// parseEntry.
				if ("},".equals(line) || "}".equals(line)) {
					entryBuilder = parseEntry(entryBuilder, entries);
					continue;
				}

				// A comma left before a new object is dropped so the object text starts with its
				// brace.
				if(entryBuilder.length()==0 && line.startsWith(",")) {
					line = line.substring(1); // first char is comma
				}

				entryBuilder.append(line);
			}
		} catch (IOException err) {
			logger.errorLazy(() -> "Failed to read a line from " + json);
		}

		// readLine strips the final line terminator. Restoring it keeps a complete last line apart
		// from the first line of the next chunk, while an unterminated last line is left to be
		// continued by that chunk.
		if (entryBuilder.length() > 0 && json.endsWith("\n")) {
			entryBuilder.append('\n');
		}
		// Whatever was not closed becomes the carried tail; after a clean end it is an empty
		// builder.
		this.partialJson = entryBuilder;
		return entries;
	}

	/**
	 * Completes the object with its closing brace, parses it with Gson into a raw map and converts
	 * it; any parse or conversion failure is only logged. Returns the same builder emptied, so the
	 * caller keeps reusing it.
	 */
	private StringBuilder parseEntry(StringBuilder builder, List<com.torlelin.imagestudio.LogEntry> entries) {
		if (builder.length() == 0) {
			return builder;
		}

		builder.append('}');
		try {
			Map<String,Object> map = new Gson().fromJson(builder.toString(),Map.class);
			parseLogEntry(map,entries,builder.toString());
		} catch (Throwable err) {
			logger.errorLazy(() -> "Could not convert json: " + builder + " into a map");
		}

		return builder.delete(0,builder.length());
	}

	/**
	 * Adds an entry to the list if the map contains all the necessary fields.
	 */
	private void parseLogEntry(final Map<String,Object> map,
							   final List<com.torlelin.imagestudio.LogEntry> list,
							   final String json) {
		com.torlelin.imagestudio.LogEntryBuilder builder = com.torlelin.imagestudio.LogEntryBuilder.create();
		
		// All four keys must be present; the checks stop at the first missing key, which is
		// logged, and the entry is dropped.
		if (!copyField(map,json,"timestamp", builder::timestamp) ||
				!copyField(map,json,"processImagePath",builder::process) ||
				!copyField(map,json,"processUniqueID",builder::processId) ||
				!copyField(map,json,"eventMessage",builder::message)) {
			return ;
		}


		// copyField only checks that the key exists, so a JSON null value arrives here as null and
		// is rejected.
		final Object path = map.get("processImagePath");
		if (path == null) {
			logger.errorLazy(() -> "There is no entry 'processImagePath' in json: " + json);
			return ;
		}

		// The last non-empty path segment becomes the process name, replacing the full path set
		// above; for example "/usr/libexec/foo" yields "foo".
		String parts[] = path.toString().split("/");
		String name = null;
		for(int i=parts.length-1; i>=0 && (name = parts[i]).isEmpty(); --i) {}
		if (name == null) {
			logger.errorLazy(() -> "Could not get the process name from: "+path);
			return ;
		}
		
		// A missing messageType key falls back to "Info".
		builder.messageType(map.getOrDefault("messageType","Info").toString());
		com.torlelin.imagestudio.LogEntry entry = builder.process(name).tag("?????").build();
		if (entry != null) {
			list.add(entry);
		}
	}

	/**
	 * Passes the value's text to the setter, or null for a JSON null, and reports whether the key
	 * was present. Gson reads JSON numbers into this raw map as Double, so 42 is passed on as
	 * "42.0".
	 */
	private boolean copyField(final Map<String,Object> from,final String whole,final String key, final FieldSetter to) {
		if (!from.containsKey(key)) {
			logger.errorLazy(() -> "There is no entry '" + key + "' in json: " + whole);
			return false;
		}
		Object value = from.get(key);
		to.set(value==null ? null : value.toString());
		return true;
	}

	/**
	 * Empty output is skipped; otherwise it is appended under the same lock drainEntries uses to
	 * swap the buffer.
	 */
	private void appendOutput(String str) {
		if (str == null || str.isEmpty()) {
			return;
		}
		
		com.torlelin.utils.LockUtils.withLock(this.bufferLock,() -> this.pendingOutput.append(str));
	}
}
