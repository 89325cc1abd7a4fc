// Stand-in for the ddmlib fork's per-server bridge settings, built on the stock ddmlib, whose one
// bridge talks to the adb server on loopback at the ANDROID_ADB_SERVER_PORT setting (5037 if unset).
package com.android.ddmlib;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class BridgeConfig {
	public final String host;
	public final int port;
	AndroidDebugBridge bridge;

	BridgeConfig(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getBridgeAddress() {
		return host + ":" + port;
	}

	/** The server this bridge talks to: a loopback bridge follows the stock library's port setting. */
	public InetSocketAddress getSocketAddress() {
		if (isLoopback())
			return new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("ANDROID_ADB_SERVER_PORT", port));
		return new InetSocketAddress(host, port);
	}

	private boolean isLoopback() {
		try {
			return InetAddress.getByName(host).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	public void init(boolean clientSupport) {
		AndroidDebugBridge.initIfNeeded(clientSupport);
	}

	public void addDeviceChangeListener(AndroidDebugBridge.IDeviceChangeListener listener) {
		AndroidDebugBridge.addDeviceChangeListener(listener);
	}

	/** Drops the bridge's connection; with stopServer the adb server is told to end too. */
	public void disconnect(boolean stopServer) {
		// All configs share the stock library's single bridge, so this drops it for every server.
		AndroidDebugBridge.disconnectBridge();
		bridge = null;
		if (stopServer) {
			try (Socket socket = new Socket()) {
				socket.connect(getSocketAddress(), 2000);
				OutputStream out = socket.getOutputStream();
				out.write(AdbHelper.formAdbRequest("host:kill"));
				out.flush();
			} catch (IOException e) {
				Log.w("ddms", "adb server not stopped: " + e.getMessage());
			}
		}
	}
}
