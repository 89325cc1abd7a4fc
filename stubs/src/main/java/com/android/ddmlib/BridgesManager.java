// Stand-in for the ddmlib fork's registry of bridges by adb server address, built on the stock
// ddmlib (one bridge per process).
package com.android.ddmlib;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BridgesManager {
	private static final BridgesManager INSTANCE = new BridgesManager();
	private final Map<String, BridgeConfig> configs = new HashMap<>();

	public static BridgesManager getInstance() {
		return INSTANCE;
	}

	public synchronized BridgeConfig getBridge(String host, int port) {
		return configs.computeIfAbsent(host + ":" + port, k -> new BridgeConfig(host, port));
	}

	/** Creates the bridge to host:port; with an adb location the library starts that adb when no server answers. */
	public synchronized AndroidDebugBridge createBridge(File adbLocation, boolean forceNewBridge, String host, int port) {
		BridgeConfig config = getBridge(host, port);
		// Host and port only pick the config; the stock bridge made below ignores them.
		config.init(false);
		config.bridge = adbLocation == null ? AndroidDebugBridge.createBridge()
				: AndroidDebugBridge.createBridge(adbLocation.getAbsolutePath(), forceNewBridge);
		return config.bridge;
	}

	public synchronized void removeBridge(String address) {
		configs.remove(address);
	}
}
