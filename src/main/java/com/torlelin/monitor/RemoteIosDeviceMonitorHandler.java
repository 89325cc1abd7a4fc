/*
 * Monitors a remote iOS device through an IosDevicesService client built from the device's remote
 * agent address, and feeds resource usage samples to the monitor listener from a separate
 * DeviceResourcePoller thread. startMonitoring asks the remote service to begin collecting
 * resource usage and starts a poller thread only if none is running. The poller reads this
 * handler's iosService, deviceId, stop flag and polling interval, and clears pollingThread under
 * the deviceId lock when its loop ends. stopMonitoring asks the remote service to stop collecting,
 * and close also releases the client. The client is created lazily wherever it is still null, so a
 * failed creation is retried on the next call.
 */
package com.torlelin.monitor;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosApplicationInfo;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ios.SimulatorApp;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

class RemoteIosDeviceMonitorHandler extends AbstractIosDeviceMonitor {
	static final Logger _log = Logger.getLogger(RemoteIosDeviceMonitorHandler.class);

	@Override
	protected Map<String, SimulatorApp> getAppInfoMap(String serialNumber) {
		// Builds a map from lowercased bundle executable name to app details, skipping apps whose
		// executable is null or blank. Any failure is logged and the entries collected so far are
		// returned, possibly none. For example, executable "MyApp" is stored under "myapp", and a
		// later app with the same lowercased name replaces the earlier entry.
		Map<String, SimulatorApp> map = new HashMap<>();
		try {
			if (iosService == null) {
				iosService = createIosService();
			}
			if (iosService != null) {
				List<IosApplicationInfo> infoList = iosService.getApplicationsInfo(serialNumber);
				for (IosApplicationInfo appInfo : infoList) {
					String executableName = appInfo.getBundleExecutable();
					if (executableName == null || executableName.trim().isEmpty()) {
						continue;
					}
					// A fixed placeholder is passed as the bundle version instead of a value taken
					// from appInfo.
					SimulatorApp simulatorApp = new SimulatorApp(appInfo.getBundleId(), appInfo.getPath(),
							appInfo.isDebug(), appInfo.getVersion(), appInfo.getUrlSchemes(), appInfo.getBundleName(),
							appInfo.getBundleDisplayName(), appInfo.getBundleExecutable(),
							"unknown-bundle-version");
					map.put(executableName.toLowerCase(), simulatorApp);
				}
			}
		} catch (Exception e) {
			_log.warn("Exception caught during RemoteIosDeviceMonitorHandler getDeviceAppsCache()", e);
		}
		return map;
	}

	/**
	 * Shared with DeviceResourcePoller, which may also create it; stays null when the device is
	 * unknown, has no info, or client creation fails.
	 */
	IosDevicesService iosService = null;
	/**
	 * Non-null while a poller thread exists; the poller sets it back to null under the deviceId
	 * lock when its loop ends, which lets a later startMonitoring start a new one.
	 */
	Thread pollingThread = null;

	public RemoteIosDeviceMonitorHandler(String serialNumber, DeviceMonitor monitor, AtomicLong pollingInterval) {
		super(serialNumber, monitor, pollingInterval);
	}

	/**
	 * Returns null when the device is unknown, has no device info, or the factory call fails. The
	 * remote agent string is split on ':', so "host:8080" gives host "host" and port 8080, and a
	 * missing or non-numeric port is caught and yields null.
	 */
	final IosDevicesService createIosService() {
		Device device = DeviceManager.getInstance().getDeviceBySerial(deviceId);
		if (device == null) {
			return null;
		}
		DeviceInfo deviceInfo = device.getDeviceInfo();
		if (deviceInfo == null) {
			return null;
		}

		int timeout = AppConfiguration.getInstance().getInteger(ProjectProperty.IOS_DEVICE_LOG_TIMEOUT);
		String[] splittedAddress = deviceInfo.getRemoteAgent().split(":");
		IosDevicesService ret = null;
		try {
			ret = AgentManagementClientFactory.createIosService(splittedAddress[0],
					Integer.parseInt(splittedAddress[1]), timeout, deviceInfo.isAgentSecured());
		} catch (Exception e) {
			// no service available; callers handle null
		}

		return ret;
	}

	@Override

	public void startMonitoring() {
		final boolean pollerRunning;
		// Reads the poller state under the same deviceId lock that the poller uses when it clears
		// pollingThread.
		synchronized (deviceId) {
			super.startMonitoring();
			pollerRunning = pollingThread != null;
		}
		// A fresh client replaces any existing one, and remote collection is requested even when a
		// poller is already running.
		iosService = createIosService();
		if (iosService != null) {
			try {
				iosService.startDeviceResourceUsageInfo(deviceId);
			} catch (Exception e) {
				_log.warn("Exception caught during RemoteIosDeviceMonitorHandler start polling", e);
			}
		} else {
			_log.warn("Exception caught during RemoteIosDeviceMonitorHandler start polling. Could not get iosService");
		}
		if (pollerRunning) {
			return;
		}
		pollingThread = new DeviceResourcePoller(this,
				"RemoteIosDeviceMonitorHandler:PollingThread for device " + deviceId);
		pollingThread.start();
	}

	@Override
	public void stopMonitoring() {
		synchronized (deviceId) {
			super.stopMonitoring();
		}
		// Reuses the client if present and otherwise tries to create one just to send the stop
		// request; failures are logged, not thrown.
		if (iosService == null) {
			iosService = createIosService();
		}
		try {
			if (iosService != null) {
				iosService.stopDeviceResourceUsageInfo(deviceId);
			}
		} catch (Exception e) {
			_log.warn("Exception caught during RemoteIosDeviceMonitorHandler stop polling", e);
		}
	}

	@Override
	public void close() {
		// Collection is stopped before the client is released, because the stop request needs an
		// open client.
		stopMonitoring();
		if (iosService != null) {
			AgentManagementClientFactory.closeClient(iosService);
		}
	}
}
