package com.torlelin.image.report;

import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;

/**
 * One row of the manual test report: its description and a capture per device serial number.
 */
public class TestStep {
	static final String SEND_TEXT = "Send text: ";

	public final int stepId;
	public final long startTime;
	public long lastModified;
	/**
	 * Keyed by device serial number, one capture per device. Insertion order is kept, and captures
	 * are saved in that order.
	 */
	public final LinkedHashMap<String, CaptureSelection> devices = new LinkedHashMap<String, CaptureSelection>();
	private String description;
	private boolean locked;

	public TestStep(int stepId) {
		this.stepId = stepId;
		this.startTime = System.currentTimeMillis();
		this.lastModified = startTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		lastModified = System.currentTimeMillis();
	}

	/**
	 * Sets the description when it differs; lock stops later typed keys from being appended to this step.
	 * Returns whether the description changed.
	 */
	public boolean updateDescription(String description, boolean lock) {
		// The lock is sticky: a later call with false never clears it. It is applied even when the
		// description is unchanged.
		locked |= lock;
		// Null-safe: two null descriptions count as equal.
		if (description == null ? this.description == null : description.equals(this.description)) {
			return false;
		}
		setDescription(description);
		return true;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean hasSendText() {
		return description != null && description.startsWith(SEND_TEXT);
	}

	/** Appends the typed character to the sent text; a backspace removes the last typed character. */
	public void appendKey(KeyEvent ke) {
		// Backspace never removes the "Send text: " prefix. "Send text: ab" becomes "Send text:
		// a", while "Send text: " stays as it is.
		if (ke.getKeyChar() == '\b') {
			if (description.length() > SEND_TEXT.length()) {
				setDescription(description.substring(0, description.length() - 1));
			}
		} else {
			setDescription(description + ke.getKeyChar());
		}
	}

	@Override
	public String toString() {
		return description;
	}
}
