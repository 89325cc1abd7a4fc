/*
 * Collects an iOS device's log into a LogBuffer of the given size, using a background
 * LogDataPoller thread, and parses raw log text into LogEntry records. The constructor takes its
 * data source from the device info. A remote device gets an IosDevicesService built from the
 * agent's host:port; any other device gets a local IosDeviceManager looked up by serial number.
 * The poller thread starts after that. close clears running, sets stop and waits briefly for the
 * thread.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.ios.IosDeviceManager;
import com.torlelin.imagestudio.LogEntry;
import com.torlelin.imagestudio.LogEntryBuilder;
import com.torlelin.imagestudio.devicelog.LogBuffer;
import com.torlelin.utils.CompiledRegex;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * A log buffer that collects the iOS device log
 */
public class IosLogCollector extends LogBuffer {

	final static Logger _log = Logger.getLogger(IosLogCollector.class);

	/**
	 * Group 1 is the time, 2 the host, 3 the process and 4 the pid. Group 5 is the level in angle
	 * brackets, and group 6 is the message after the colon, with its leading space kept.
	 */
	private static final CompiledRegex logLinePattern = CompiledRegex.of("\\w\\w\\w\\s+\\d+\\s+(\\d+\\:\\d+\\:\\d+)\\s+(\\S+)\\s+(\\w+)\\[(\\d+)\\]\\s+\\<(\\w+)\\>\\:(.*)");

	boolean running = false;

	private final BaseIosDevice device;

	boolean stop = false;

	private Thread thread = null;

	IosDeviceManager localDevice = null;
	IosDevicesService remoteService = null;

	public IosLogCollector(int size, BaseIosDevice device) {

		super(device, size);

		if (device.getDeviceInfo().isRemote()) {
			// Expects "host:port". A value with no colon throws ArrayIndexOutOfBoundsException and
			// a non-numeric port throws NumberFormatException, both before the thread starts.
			String[] host_port = device.getDeviceInfo().getRemoteAgent().split(":");
			this.remoteService = AgentManagementClientFactory.createIosService(host_port[0],
					Integer.parseInt(host_port[1]), 30000, device.getDeviceInfo().isAgentSecured());
		} else {
			this.localDevice = IosDeviceManager.forDevice(device.getDeviceInfo()
					.getDeviceSerialNumber());
		}

		this.device = device;

		running = true;
		thread = new LogDataPoller(this, "iOS log collection", device);
		thread.start();
	}

	@Override
	public void close() {
		running = false;
		stop = true;
		try {
			// Waits at most 2000 ms. An interrupt or a thread still running afterwards is ignored,
			// so close can return before polling ends.
			thread.join(2000);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	static Iterable<LogEntry> parseLogs(String s) {

		List<LogEntry> logs = new LinkedList<LogEntry>();

		if (s == null || s.isEmpty()) {
			return logs;
		}

		String[] lines = s.split("\n");

		LogEntryBuilder builder = LogEntryBuilder.create();

		for (String line : lines) {
			if (!line.isEmpty()) {

				Matcher m = logLinePattern.matcher(line);

				LogEntry e = null;

				if (m.matches()) {
					// Example: "Jan  5 10:15:30 host1 app[42] <Notice>: ready" gives time
					// "10:15:30", host "host1", process "app", pid "42", level "Notice" and
					// message " ready".
					builder.time(m.group(1)).host(m.group(2))
							.process(m.group(3)).pid(m.group(4))
							.level(m.group(5)).message(m.group(6));
					e = builder.build();
				} else {
					// A line that doesn't match still becomes an entry, tagged with the builder's
					// current state.
					e = new LogEntry(line, builder.getState());
				}

				if (e != null) {
					logs.add(e);
				}
			}
		}

		return logs;
	}
}
