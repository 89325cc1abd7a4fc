/*
 * Holds a fixed-size ring of log entries for a device log source. Subclasses feed messages through
 * append, which drops them while paused or when they fail the current filter. Otherwise append
 * stores them at writeIndex and notifies the BufferListModel. setFilter turns the filter text into
 * one of three modes. One static lock guards appends and getAsString.
 */
package com.torlelin.imagestudio.devicelog;

import com.torlelin.device.Device;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.LogEntry;

import java.util.regex.Pattern;

import javax.swing.ListModel;

import org.apache.log4j.Logger;

public abstract class LogBuffer {
	private static Logger _log = Logger.getLogger(LogBuffer.class);

	protected Device device;

	/**
	 * Ring capacity: the constructor sizes entries to it, and the list model always reports this
	 * many rows, empty ones included.
	 */
	public int bufferSize = 50;

	/**
	 * Next slot to write, which is also the oldest entry once the ring has wrapped.
	 */
	int writeIndex = 0;

	LogEntry[] entries = null;

	/**
	 * Static, so appends and reads of every LogBuffer instance share one lock.
	 */
	private static Object LOCK = new Object();

	private BufferListModel listModel;

	private boolean paused = false;

	protected String filter = null;

	private FilterMode filterMode = FilterMode.ALPHA_BET;

	private Pattern pattern = null;

	private int severityThreshold = -1;

	LogFileWriter fileWriter = null;

	public LogBuffer(Device dev, int bufferSize) {
		this.device = dev;
		this.bufferSize = bufferSize;
		entries = new LogEntry[bufferSize];
		// Filling every slot with an empty entry lets getElementAt and getAsString read any slot
		// before the ring has filled.
		reset();
		listModel = new BufferListModel(this);
	}

	public LogFilter getFilter() {
		throw new InternalException(null, "Not supported operation for this device", InternalException.INTERNAL_ERROR);
	}

	public void append(LogEntry message) {
		if (paused) {
			return;
		}
		if (filter != null && !filter.isEmpty()) {
			if (matchesFilter(message)) {
				// don't write this message to the log view
				return;
			}
		}
		synchronized (LOCK) {
			// Each write overwrites the oldest slot. For example, with 3 slots and writeIndex 2,
			// the entry lands in slot 2 and writeIndex wraps to 0.
			entries[writeIndex] = message;
			writeIndex++;
			if (writeIndex >= entries.length) {
				writeIndex = 0;
			}
			listModel.update(1, writeIndex);

		}
	}

	public void setWriting(boolean createWriter) {
		if (createWriter) {
			fileWriter = LogFileWriter.getWriter(device);
		} else {
			fileWriter = null;
		}

	}

	/**
	 * Returns true when the message must be dropped: it lacks the text, fails to match the
	 * pattern, or falls below the severity threshold.
	 */
	private synchronized boolean matchesFilter(LogEntry message) {
		switch (filterMode) {
		case ALPHA_BET:
			return !message.getText().contains(filter);
		case REGEXP:
			return !pattern.matcher(message.getText()).find();
		case SEVIRITY:
			return message.getSeverity() < severityThreshold;
		}
		return false;
	}

	public ListModel getListModel() {
		return listModel;
	}

	public static boolean isAlpha(String name) {
		char[] chars = name.toCharArray();

		for (char c : chars) {
			if (!Character.isLetter(c)) {
				return false;
			}
		}

		return true;
	}

	public void clean() {
		int oldCount = writeIndex;
		reset();
		listModel.fireIntervalRemoved(0, oldCount);
	}

	private void reset() {
		writeIndex = 0;
		for (int i = 0; i < entries.length; i++) {
			entries[i] = LogEntry.createEmpty();
		}
	}

	public void setPaused(boolean paused) {
		this.paused = paused;

	}

	public abstract void close();

	public abstract boolean isRunning();

	public synchronized void setFilter(String filter) {
		this.filter = filter;
		// ">D", ">I", ">W" and ">E" set a minimum logcat priority
		if (filter == null || filter.isEmpty() || LogBuffer.isAlpha(filter)) {
			filterMode = FilterMode.ALPHA_BET;
		} else if (filter.startsWith(">D")) {
			severityThreshold = 3;
			filterMode = FilterMode.SEVIRITY;
		} else if (filter.startsWith(">I")) {
			severityThreshold = 4;
			filterMode = FilterMode.SEVIRITY;
		} else if (filter.startsWith(">W")) {
			severityThreshold = 5;
			filterMode = FilterMode.SEVIRITY;
		} else if (filter.startsWith(">E")) {
			severityThreshold = 6;
			filterMode = FilterMode.SEVIRITY;
		} else {
			// Text that is neither purely letters nor a severity prefix is tried as a regular
			// expression. If it does not compile, plain substring matching is used.
			try {
				pattern = Pattern.compile(filter);
				filterMode = FilterMode.REGEXP;
			} catch (Exception e) {
				filterMode = FilterMode.ALPHA_BET;
				_log.info("text: " + filter + " is not a regexp");
			}
		}
	}

	public String getAsString() {
		StringBuffer buffer = new StringBuffer();
		synchronized (LOCK) {
			for (int i = writeIndex; i < entries.length; i++) {
				if (!entries[i].toString().isEmpty()) {
					buffer.append(entries[i].toString());
					buffer.append("\n");
				}
			}
			for (int i = 0; i < writeIndex; i++) {
				if (!entries[i].toString().isEmpty()) {
					buffer.append(entries[i].toString());
					buffer.append("\n");
				}
			}
		}
		return buffer.toString();
	}

}
