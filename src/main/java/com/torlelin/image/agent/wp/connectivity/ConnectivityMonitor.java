/*
 * Periodically sets the status of local WP8 devices from one run of the IpOverUsbEnum tool. Each
 * pass runs the tool, reads the status code that WPConnectivityUtil recorded, and compares the
 * single reported serial with each device's serial; emulators can instead be confirmed from the
 * device list. A missing or failing tool marks devices Unknown and halts all later passes.
 */
package com.torlelin.image.agent.wp.connectivity;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.agent.wp.WPDevice;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ConnectivityMonitor {
	private boolean started = false;
	/**
	 * Once set true, every later checkDevices call returns at once; nothing in this class sets it
	 * back to false.
	 */
	private boolean unknownStatus = false;

	public void start() {
		if (!started) {
			// First run after 2 seconds, then 3 seconds after each run ends; the started flag
			// prevents a second schedule.
			TaskExecutor.getInstance().scheduleWithFixedDelay("Windows Phone Connectivity Monitor", new ConnectivityCheckTask(this), 2, 3, TimeUnit.SECONDS);
			started = true;
		}
	}

	public synchronized void checkDevices() {
		if (unknownStatus) {
			return;
		}
		
		Set<DeviceType> deviceTypes = new HashSet<DeviceType>();
		deviceTypes.add(DeviceType.WP8);
		List<Device> devices = DeviceManager.getInstance().getDevicesByType(deviceTypes);
		if (devices == null || devices.isEmpty()) {
			return;
		}
		String output = WPConnectivityUtil.getInstance().getIpOverUsbOutput();
		String currentSerialNumber = WPConnectivityUtil.getInstance().getDeviceSerialNumber(output);
		WPDeviceListMsg wpDevices = null;
		try {
			wpDevices = WPDeviceManager.getInstance().getDeviceList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (Device d : devices) {
			boolean handled = false;

			if (d.getDeviceInfo().isRemote()) {
				continue;
			}
			
			if (d.getDeviceInfo().isEmulator()) {
				// True only when the device list has a matching entry that has been up for more
				// than 5000 ms; a null list from a failed fetch gives false.
				handled = WPConnectivityUtil.getInstance().updateDeviceIps((WPDevice)d, wpDevices);
			}

			// Codes 4 and 999 are set only when the tool file is absent or exec throws, so output
			// and serial are both null here.
			if (WPConnectivityUtil.getInstance().getStatusCode() == 4 || WPConnectivityUtil.getInstance().getStatusCode() == 999) {
				unknownStatus = true;
				d.setDeviceStatus(DeviceStatus.Unknown);
			} else if (!d.getDeviceInfo().isEmulator() && WPConnectivityUtil.getInstance().getStatusCode() == 3) {
				d.setDeviceStatus(DeviceStatus.Error);
			} else if (!handled && !d.getDeviceInfo().getSerialNumber().equalsIgnoreCase(currentSerialNumber)) {
				DeviceManager.getInstance().notifyRecordingStopped(d);
				d.setDeviceStatus(DeviceStatus.Offline);
			} else {
				// if device is open - do not change its status
				if(d.getStatus() != DeviceStatus.Open)
					d.setDeviceStatus(DeviceStatus.Ready);
			}
		}

	}

}
