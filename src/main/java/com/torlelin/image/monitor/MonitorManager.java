/*
 * Holds the registered monitors and their key index, and controls the lifecycle flags of a polling
 * thread. intervalMs defaults to 30 seconds.
 */
package com.torlelin.image.monitor;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class MonitorManager {
	private static Logger log = Logger.getLogger(MonitorManager.class.getName());

	private ArrayList<Monitor> monitors = new ArrayList<Monitor>();
	private HashMap<String, ArrayList<Monitor>> monitorsByKey = new HashMap<String, ArrayList<Monitor>>();

	private boolean running = false;

	private boolean stop = false;

	private Thread thread = null;

	private long lastUpdate = -1;
	long startTime = -1;
	long intervalMs = 30000;

	private String monitorKey = null;

	/**
	 * Hands the current list to the caller and swaps in an empty list and an empty key map, so
	 * later registrations do not touch the returned list.
	 */
	public ArrayList<Monitor> drainMonitors() {
		ArrayList<Monitor> new_monitors = monitors;
		monitors = new ArrayList<Monitor>();
		monitorsByKey = new HashMap<String, ArrayList<Monitor>>();
		return new_monitors;
	}

	public ArrayList<Monitor> getMonitors() {
		return monitors;
	}

	/**
	 * Waits at most 2 seconds and ignores interruption; running and the key are cleared even if
	 * the thread is still alive.
	 */
	public void stopMonitor() {
		stop = true;
		if (thread != null)
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
			}
		running = false;
		monitorKey = null;
	}

	public boolean isRunning() {
		return running;
	}

}
