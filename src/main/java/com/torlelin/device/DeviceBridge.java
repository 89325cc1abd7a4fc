/*
 * Declares what a device bridge offers: its Android device list, connection state, host and
 * address, listener registration by id, and termination or disconnection.
 */
package com.torlelin.device;

import com.torlelin.device.android.AndroidDevice;

public interface DeviceBridge {

	/**
	 * Joins host and port with a colon, e.g. host "h1" and port 1234 give "h1:1234".
	 */
	static public String getBridgeAddress(String host, int port){
		return host + ":" + port;
	}
	
	public void terminate();

	public void disconnectBridge(boolean stopServer);

	public AndroidDevice[] getDevices();

	public boolean hasInitialDeviceList();

	public boolean isConnected();

	public String getHost();

	public String getBridgeAddress();

	public void addDeviceListener(String listenerId);

	public void removeDeviceListener(String listenerId);

}
