package com.torlelin.device.android.instrumentation;

/**
 * A command to the instrumentation server in the application, sent as one JSON line.
 */
public class Command {
	/**
	 * Fields left unset keep Java defaults: null for the strings and the array, 0 for the ints.
	 */
	private String command;
	private String elementLocator;
	private String className;
	private String operation;
	private int index;
	private int x;
	private int y;
	private int w;
	private int h;
	private String[] parameters;

	public void setCommand(String command) {
		this.command = command;
	}

	public void setElementLocator(String elementLocator) {
		this.elementLocator = elementLocator;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setW(int w) {
		this.w = w;
	}

	public void setH(int h) {
		this.h = h;
	}

	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}
}
