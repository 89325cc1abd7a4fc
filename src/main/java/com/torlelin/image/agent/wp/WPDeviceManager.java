package com.torlelin.image.agent.wp;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.wp.WPDeviceClient;
import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.image.agent.wp.connectivity.ConnectivityMonitor;
import com.google.gson.Gson;

/**
 * The Windows Phone device service on this machine (settings wp.agent.host, wp.agent.port): it
 * lists the phones and emulators, and picks the one the agent works with. Cloud phones come from
 * the cloud server's device events.
 */
public class WPDeviceManager {
	/**
	 * Defaults to the local loopback address when wp.agent.host is not set; port() likewise falls
	 * back to 31213.
	 */
	static String host() {
		return System.getProperty("wp.agent.host", "127.0.0.1");
	}

	static int port() {
		return Integer.getInteger("wp.agent.port", 31213);
	}

	private static WPDeviceManager instance;
	private final Gson gson = new Gson();
	private final ConnectivityMonitor connectivityMonitor = new ConnectivityMonitor();

	private WPDeviceManager() {
	}

	/**
	 * Synchronized so only one instance is built, and the registrar thread and connectivity
	 * monitor are started once.
	 */
	public static synchronized WPDeviceManager getInstance() {
		if (instance == null) {
			instance = new WPDeviceManager();
			Thread registrar = new Thread(new ListenerRegistrar(instance, new WPDeviceListener(instance)), "WP cloud listener registrar");
			// A daemon thread, so the registrar does not keep the JVM running.
			registrar.setDaemon(true);
			registrar.start();
			instance.connectivityMonitor.start();
		}
		return instance;
	}

	public WPDeviceListMsg getDeviceList() {
		String reply = WPDeviceClient.getInstance().sendCommand(host(), "/json/devices", "{}", port());
		return gson.fromJson(reply, WPDeviceListMsg.class);
	}

	/**
	 * The device's "manufacturer___model___os___screen size".
	 */
	public WPGeneralMsg getGeneralInfo(WPScreenController device) {
		return ((WPDeviceImpl) device).send("/json/generalInfo", null);
	}

	public void setActiveDevice(WPDeviceImpl device) {
		WPCommandData data = new WPCommandData();
		data.name = device.getDeviceInfo().getWpIdentifier();
		WPDeviceClient.getInstance().sendCommand(host(), "/json/setActiveDevice", gson.toJson(data), port());
	}

	WPDevicesService getDevicesService(DeviceInfo info, int timeout) {
		// The remote agent must be "host:port". A value with no colon throws
		// ArrayIndexOutOfBoundsException, and a port that is not a number throws
		// NumberFormatException.
		String[] agent = info.getRemoteAgent().split(":");
		return AgentManagementClientFactory.createWPService(agent[0], Integer.parseInt(agent[1]), timeout, info.isAgentSecured());
	}

	void addDevice(DeviceInfo info) {
		// Devices are keyed "wp:" plus the serial number. A repeated add event for the same serial
		// adds nothing.
		if (DeviceManager.getInstance().findDevice("wp:" + info.getSerialNumber()) == null)
			DeviceManager.getInstance().addDevice(new WPDeviceImpl(info));
	}

	void removeDevice(DeviceInfo info) {
		// Removing a device that is not registered does nothing.
		Device device = DeviceManager.getInstance().findDevice("wp:" + info.getSerialNumber());
		if (device != null)
			DeviceManager.getInstance().removeDevice(device);
	}
}
