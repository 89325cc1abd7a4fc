/*
 * Connects to a remote agent's Android device service. The constructor builds a service client,
 * and connect() then opens a notification socket to the serving port the agent reports. It reads a
 * 4-byte token from that socket, then starts a daemon-style listener thread that turns each
 * received DeviceConnectionMessage into a connect or disconnect notification to AdbManager. The
 * same token buffer identifies this bridge when device listeners are added or removed. terminate()
 * sets the shared stopped flag, unregisters every recorded listener and closes the socket.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.cloudagent.api.DeviceConnectionMessage;
import com.torlelin.device.android.AndroidDevice;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class AgentDeviceBridge implements DeviceBridge {

	private final AndroidDevicesService service;
	private final String host;
	private final int port;
	private final boolean secure;
	private static Logger _log = Logger.getLogger(AgentDeviceBridge.class);
	/**
	 * Shared by terminate, the token read loop and the listener thread; once true, both loops
	 * stop.
	 */
	private final AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Filled with the agent's token in connect and passed as the identifier on every listener add
	 * or remove call, so those calls rely on a completed connect.
	 */
	private byte[] readBuffer = new byte[4];
	private Set<String> listenedDevices = new HashSet<>();
	/**
	 * Volatile because it is assigned in connect but closed from terminate or the listener thread.
	 */
	private volatile Socket agentSocket;

	public AgentDeviceBridge(String host, int port, boolean secure) {
		this.host = host;
		this.port = port;
		this.secure = secure;
		service = AgentManagementClientFactory.createAndroidService(host, port,
				60000, secure);
		connect();
	}

	@Override
	public void terminate() {
		// Setting the flag before closing makes the listener loop exit when the close breaks its
		// blocking read, instead of trying again.
		stopped.set(true);
		disconnectFromAgent(host, port);
		closeSocket();
	}

	@Override
	public void disconnectBridge(boolean stopServer) {
	}

	@Override
	public AndroidDevice[] getDevices() {
		String[] devices = service.getAllAndroidDevices();
		AndroidDevice[] ret = new AndroidDevice[devices.length];
		for (int i = 0; i < devices.length; i++) {
			ret[i] = new RemoteAndroidDevice(host, port, secure, devices[i]);
		}
		return ret;
	}

	@Override
	public boolean hasInitialDeviceList() {
		return true;
	}

	@Override
	public boolean isConnected() {
		return service.isAdbConnected();
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getBridgeAddress() {
		return host + ":" + port;
	}

	public void disconnectFromAgent(String agentHost, int port) {
		try {
			_log.info("Disconnect Android Device Manager from agent: "
					+ agentHost + ":" + port);
			for (String id: listenedDevices) {
				service.removeAndroidDeviceListChangeListener(readBuffer, id);
			}
		} catch (Exception e) {
			_log.warn(
					"Cannot disconnect Android Device Manager from agent: "
							+ agentHost + ":" + port, e);
		}
	}

	public boolean connect() {
		// This local port shadows the field: it is the agent's notification port, while this.port
		// stays the management port used by the socket factory and device handles.
		int port = service.getAndroidConnectionServingPort();
		AgentTargetedSocketFactory socketFactory = new AgentTargetedSocketFactory(
				host, this.port, secure);
		try {
			Socket clientSocket = socketFactory.createSocket(host, port);
			agentSocket = clientSocket;
			BufferedInputStream in = new BufferedInputStream(
					clientSocket.getInputStream());
			// read the 4-byte listener token sent by the agent
			int index = in.read(readBuffer, 0, 4);
			// read may return fewer bytes than asked, so the loop adds each partial count until
			// all 4 token bytes have arrived.
			while (index < 4 && !stopped.get()) {
				index = index + in.read(readBuffer, index, 4 - index);
			}
			Thread t = new Thread(() -> {
				while (!stopped.get()) {
					try {
						// A fresh stream per iteration reads a new stream header each time, so
						// every message must arrive with its own header.
						ObjectInputStream os = new ObjectInputStream(
								in);
						// only the connection message and its status enum are read
						os.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
								DeviceConnectionMessage.class.getName() + ";"
										+ DeviceConnectionMessage.STATUS.class.getName() + ";java.lang.Enum;!*"));
						// blocking call
						DeviceConnectionMessage message = (DeviceConnectionMessage) os
								.readObject();
						// CONNECT and UNAUTHORIZED are both reported as connected, and DISCONNECT
						// and ERROR as disconnected; other statuses are ignored.
						if (message.getStatus().equals(
								DeviceConnectionMessage.STATUS.CONNECT)
								|| message.getStatus().equals(
										DeviceConnectionMessage.STATUS.UNAUTHORIZED)) {
							onDeviceConnected(message.getDeviceID());
						} else if (message.getStatus().equals(
								DeviceConnectionMessage.STATUS.DISCONNECT)
								|| message.getStatus().equals(
										DeviceConnectionMessage.STATUS.ERROR)) {
							onDeviceDisconnected(message.getDeviceID());
						}

					} catch (Exception e) {
						_log.error(
								"Failed to get Connection message from client "
										+ clientSocket.getInetAddress()
												.getHostName(), e);
						// Any read or cast failure ends the listener for good; this class never
						// reconnects.
						stopped.set(true);
						closeSocket();
					}
				}
			});
			t.setName("android connection listener");
			t.start();
		} catch (Exception e) {
			_log.error("Failed to init android device service connection", e);
			closeSocket();
			return false;
		}
		return true;
	}

	private void closeSocket() {
		Socket s = agentSocket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				_log.warn("Failed to close agent connection socket", e);
			}
		}
	}

	private void onDeviceConnected(String deviceId) {
		AndroidDevice device = new RemoteAndroidDevice(host, this.port, secure,
				deviceId);
		// With host "agent1" and port 8080, the address passed is "agent1:8080", the same as
		// getBridgeAddress.
		AdbManager.getInstance().notifyDeviceConnected(device,
				host + ":" + port);
	}

	private void onDeviceDisconnected(String deviceId) {
		AndroidDevice device = new RemoteAndroidDevice(host, this.port, secure,
				deviceId);
		AdbManager.getInstance().notifyDeviceDisconnected(device);
	}

	@Override
	public void addDeviceListener(String listenerId) {
		// Ids are recorded so disconnectFromAgent can unregister them; adding a duplicate id
		// stores it only once.
		listenedDevices.add(listenerId);
		service.addAndroidDeviceListChangeListener(readBuffer, listenerId);
	}

	@Override
	public void removeDeviceListener(String listenerId) {
		listenedDevices.remove(listenerId);
		service.removeAndroidDeviceListChangeListener(readBuffer, listenerId);
	}
}
