/*
 * Receives an Android device's log through a remote agent. The constructor reads the agent
 * address, opens a management client, then connects to the agent's logging port. There it reads a
 * 4-byte logger id, registers that id for the device serial and starts a reader thread on the
 * socket. Messages from that thread are routed like the local buffer's, and close and isRunning go
 * through the management service.
 */
package com.torlelin.imagestudio.devicelog;

import com.android.ddmlib.logcat.LogCatMessage;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.BaseDevice2;
import com.torlelin.image.agent.InternalException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class RemoteAndroidLogBuffer extends LogBuffer {
	Logger _log = Logger.getLogger(RemoteAndroidLogBuffer.class);

	private final AndroidDevicesService devicesService;

	private final String serialNumber;

	private final String host;

	private final int port;

	private final boolean secured;

	private int loggingPort;

	private LogFilter logFilter = null;

	AtomicBoolean stopRequested = new AtomicBoolean(false);

	private AgentTargetedSocketFactory socketFactory;

	private byte[] loggerId = new byte[4];

	public RemoteAndroidLogBuffer(BaseDevice2 device, int bufferSize, String tagFilter) {
		super(device, bufferSize);
		this.serialNumber = device.getDeviceInfo().getSerialNumber();
		if (tagFilter != null) {
			logFilter = new LogFilter(tagFilter, device);
		}

		String agentAddr = device.getDeviceInfo().getRemoteAgent();
		// The address is split on colons: the first part is the host and the second the port.
		host = agentAddr.split(":")[0];
		port = Integer.parseInt(agentAddr.split(":")[1]);
		secured = device.getDeviceInfo().isAgentSecured();
		devicesService = AgentManagementClientFactory.createAndroidService(host, port, 60000, secured);
		try {
			connectToAgent();
		} catch (IOException e) {
			// I/O failures while connecting are rethrown as InternalException, so construction
			// fails instead of returning a buffer with no source.
			throw new InternalException(null, "Failed to start remote Android logger",
					InternalException.OPERATION_FAILURE);
		}

	}

	private void connectToAgent() throws IOException {
		loggingPort = devicesService.getDeviceLoggingServicePort();

		// The factory targets the agent's main host and port, while the socket connects to the
		// logging port the service returned.
		socketFactory = new AgentTargetedSocketFactory(host, port, secured);
		Socket loggingSocket;
		try {
			loggingSocket = socketFactory.createSocket(host, loggingPort);
			BufferedInputStream inputStream = new BufferedInputStream(loggingSocket.getInputStream());
			// the agent first sends the 4 byte id of this logger
			int receivedSize = inputStream.read(loggerId, 0, 4);
			// A single read may return fewer bytes, so reading continues until all 4 id bytes
			// arrive or close is requested.
			while (receivedSize < 4 && !stopRequested.get()) {
				receivedSize += inputStream.read(loggerId, receivedSize, 4 - receivedSize);
			}
		} catch (IOException e) {
			String msg = "Failed to create remote agent logger connection";
			_log.error(msg, e);
			throw new InternalException(null, msg, InternalException.UNKNOWN);
		}

		// The id read from the socket is what registerAndroidLogger and stopAndroidLogger identify
		// this logger by.
		devicesService.registerAndroidLogger(serialNumber, loggerId);
		new RemoteLogReaderThread(this, loggingSocket).start();

	}

	void handleMessage(LogCatMessage message) {
		if (logFilter != null) {
			logFilter.accept(message);
		} else {
			append(DeviceLogs.formatMessage(message));
		}
	}

	public void close() {
		stopRequested.set(true);
		devicesService.stopAndroidLogger(serialNumber, loggerId);

	}

	public boolean isRunning() {
		return devicesService.isAndroidLoggerRunning(serialNumber);
	}

	public LogFilter getFilter() {
		return logFilter;
	}

}
