/*
 * Abstract base for a monitor. It holds the latest sample, a history list and a key. Subclasses
 * supply the name and description and fill the fields.
 */
package com.torlelin.image.monitor;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class Monitor {
	protected static Logger log = Logger.getLogger(Monitor.class
			.getName());

	protected MonitorSample latest;
	protected String key;

	protected ArrayList<MonitorSample> history;

	public Monitor() {
	}

	public MonitorSample getLatest() {
		return latest;
	}

	public ArrayList<MonitorSample> getHistory() {
		return history;
	}

	public abstract String getName();
	
	public abstract String getDescription();

	@Override
	public String toString() {
		// The Java "\\" is one backslash, so name "cpu" with key "k1" prints "monitor: cpu\k1".
		return "monitor: " + getName()+ "\\" + key;
	}
}
