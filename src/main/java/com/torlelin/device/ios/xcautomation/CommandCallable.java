package com.torlelin.device.ios.xcautomation;

import java.util.concurrent.Callable;

/**
 * One command to the XCTest agent: a length-prefixed JSON frame out, the answer frame back, read
 * within the socket timeout (the command's own timeout plus the connection's). The connection is
 * opened first when it is not open.
 */
class CommandCallable implements Callable<String> {
	private final XCAutomationConnection connection;
	private final String command;
	private final long socketTimeout;
	private final long timeout;

	CommandCallable(XCAutomationConnection connection, String command, long socketTimeout, long timeout) {
		this.connection = connection;
		this.command = command;
		this.socketTimeout = socketTimeout;
		this.timeout = timeout;
	}

	/** Runs on the task executor while the caller holds the connection's command lock. */
	@Override
	public String call() {
		// The connection opens on first use and again after it was closed, for example by
		// DeviceMonitorThread.
		if (connection.paltielSocket == null || connection.paltielSocket.isClosed()) {
			connection.openConnection();
		}
		// Stamped before writing, so a command that hangs still counts as the latest activity.
		connection.lastCommandTime = System.currentTimeMillis();
		connection.writeCommand(command);
		// The larger of the two timeouts applies: 5000 and 30000 give 30000.
		return connection.readResponse((int) Math.max(socketTimeout, timeout));
	}
}
