package com.torlelin.device.ios;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The XCTest runner processes started for devices, one per device: a new one replaces (and ends)
 * the old one, and ended processes are dropped.
 */
public class RunnerProcesses {
	private static final Logger _log = Logger.getLogger(RunnerProcesses.class);
	private static final RunnerProcesses instance = new RunnerProcesses();

	private final Map<String, Process> processes = new ConcurrentHashMap<>();

	public static RunnerProcesses getInstance() {
		return instance;
	}

	public void register(String deviceId, Process process) {
		// Registering the same process again leaves it running; only a different, live predecessor
		// is ended.
		Process old = processes.put(deviceId, process);
		if (old != null && old != process && old.isAlive()) {
			_log.info("Ending the previous runner of " + deviceId);
			old.destroy();
		}
	}

	public void unregister(String deviceId) {
		Process p = processes.remove(deviceId);
		if (p != null && p.isAlive()) {
			p.destroy();
		}
	}

	/** Drops the processes that have ended. */
	public void cleanup() {
		// Removal goes through the map's entry view, so it works alongside concurrent register
		// calls.
		processes.entrySet().removeIf(e -> !e.getValue().isAlive());
	}
}
