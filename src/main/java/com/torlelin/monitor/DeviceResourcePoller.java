package com.torlelin.monitor;

import com.torlelin.cloudagent.api.IosDeviceResourceInfo;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.ios.IosResourceSample;
import com.torlelin.utils.ThreadWaits;

import java.util.Date;

/**
 * Helper for polling device resource usage as a separate thread loop
 */
class DeviceResourcePoller extends Thread {
	final RemoteIosDeviceMonitorHandler monitor;

	DeviceResourcePoller(RemoteIosDeviceMonitorHandler monitor, String name) {
		super(name);
		this.monitor = monitor;
	}

	@Override
	public void run() {
		// Loops until the monitor's stop flag is set, then clears the polling thread reference so
		// a later start can create a new poller.
		while (!monitor.stop) {
			try {
				IosDeviceResourceInfo usageInfo = null;
				Device device = DeviceManager.getInstance().getDeviceBySerial(monitor.deviceId);
				if (device == null) {
					// device not found: nothing to poll this round
				} else if ((device.getStatus() != DeviceStatus.Ready) && (device.getStatus() != DeviceStatus.Open)) {
					// device not usable: nothing to poll this round
				} else {
					// Service creation is retried every round, so a device that appears later is
					// picked up.
					if (monitor.iosService == null) {
						monitor.iosService = monitor.createIosService();
					}
					if (monitor.iosService != null) {
						usageInfo = monitor.iosService.getDeviceLastResourceInfo(monitor.deviceId);
					}
				}
				if (usageInfo != null) {
					// shift the device time stamp by the clock offset between this host and the device
					Date now = new Date();
					Date systemTime = usageInfo.getSystemTime();
					// Example: host now 10:00:05, device system time 10:00:02, so offset is +3 s
					// and a sample stamped 10:00:01 becomes 10:00:04 in host time.
					long offset = now.getTime() - systemTime.getTime();
					Date time = usageInfo.getTime();
					long timeInMilliseconds = time.getTime();
					timeInMilliseconds += offset;
					time = new Date(timeInMilliseconds);
					IosResourceSample sample = new IosResourceSample(time, usageInfo.getInfo());
					monitor.monitorListener.accept(sample);
				}

			} catch (Exception e) {
				// note: since this method runs periodically everything thrown here is non-
				// critical
				RemoteIosDeviceMonitorHandler._log.debug("Exception caught during RemoteIosDeviceMonitorHandler poller loop");
			} finally {
				// Sleeps even after a failure, so errors never cause a busy loop; the interval is
				// reread each round and may change while running.
				ThreadWaits.sleep(monitor.pollingInterval.get());
			}
		}
		synchronized (monitor.deviceId) {
			monitor.pollingThread = null;
		}
	}
}
