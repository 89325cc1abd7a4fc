package com.torlelin.device.android.instrumentation;

/**
 * The instrumentation server's answer to a Command, read from one JSON line.
 */
public class Result {
	/**
	 * No setters: every field is filled from the server's JSON line.
	 */
	private boolean status;
	private String message;
	private String causeType;
	private ObjInfo[] objects;

	public boolean isStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getCauseType() {
		return causeType;
	}

	public ObjInfo[] getObjects() {
		return objects;
	}
}
