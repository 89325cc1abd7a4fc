/*
 * Wraps an AndroidDebugBridge obtained from BridgesManager for one host and port. Device listing
 * and connection checks are delegated to that bridge, with each IDevice wrapped in
 * AndroidDeviceImpl. terminate stops the bridge and removes it from the manager under its
 * "host:port" key, while disconnectBridge looks the bridge up again by host and port. The listener
 * methods do nothing.
 */
package com.torlelin.device;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.BridgesManager;
import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidDeviceImpl;

import java.io.File;

import org.apache.log4j.Logger;

public class LocalDeviceBridge implements DeviceBridge {
	private static Logger _log = Logger.getLogger(LocalDeviceBridge.class);
	private final String host;
	private final int port;
	AndroidDebugBridge bridge;

	/**
	 * The bridge is created through the shared manager, passing forceNewBridge through to it.
	 */
	public LocalDeviceBridge(File adbLocation, boolean forceNewBridge,
			String host, int port) {
		bridge = BridgesManager.getInstance().createBridge(adbLocation,
				forceNewBridge, host, port);
		this.host = host;
		this.port = port;
	}

	@Override
	public void terminate() {
		bridge.terminate();
		// The removal key uses the same "host:port" form as getBridgeAddress.
		BridgesManager.getInstance().removeBridge(host + ":" + port);
	}

	@Override
	public void disconnectBridge(boolean stopServer) {
		BridgesManager.getInstance().getBridge(host, port).disconnect(stopServer);
	}

	@Override
	public AndroidDevice[] getDevices() {
		IDevice[] devices = bridge.getDevices();
		// The result has one wrapper per device in the bridge's order, and it is empty when no
		// device is attached.
		AndroidDevice[] ret = new AndroidDevice[devices.length];
		for (int i = 0; i < devices.length; i++) {
			ret[i] = new AndroidDeviceImpl(devices[i]);
		}
		return ret;
	}

	@Override
	public boolean hasInitialDeviceList() {
		return bridge.hasInitialDeviceList();
	}

	@Override
	public boolean isConnected() {
		return bridge.isConnected();
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getBridgeAddress() {
		return DeviceBridge.getBridgeAddress(host, port);
	}

	@Override
	public void addDeviceListener(String id) {
		//no action needed
	}

	@Override
	public void removeDeviceListener(String id) {
		//no action needed
	}

	/**
	 * Static form of the interface helper, giving the same "host:port" string.
	 */
	static public String getBridgeAddress(String host, int port){
		return DeviceBridge.getBridgeAddress(host, port);
	}
}
