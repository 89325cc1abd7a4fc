/*
 * Singleton that creates one DeviceMonitor per device id on demand, records named test state
 * changes with their times, and reacts to device status events by initializing or removing a
 * device's monitor. exportCsv reads test states through hasTestStates and getTestStateAt. The
 * lookup assumes entries were added in time order, as addTestState does by using the current time.
 */
package com.torlelin.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a DeviceMonitor per device and records test state changes over time
 */
public class DeviceMonitorManager implements DeviceListener {
	
	private static DeviceMonitorManager instance = null;
	
	// mapping between device serials and their respective monitors
	private Map<String, DeviceMonitor> monitorsByDevice;
	
	private boolean remote = false;
	
	private List<ReleaseInfo> testStateChanges;

	private DeviceMonitorManager() {
		this.monitorsByDevice = new HashMap<>();
		this.testStateChanges = new ArrayList<>();
		DeviceManager.getInstance().addListener(this);
	}
	
	/**
	 * The first call builds the instance, whose constructor registers it as a DeviceManager
	 * listener.
	 */
	public static DeviceMonitorManager getInstance(){
		if (instance == null) {
			instance = new DeviceMonitorManager();
		}
		return instance;
	}


	/**
	 * Get monitor for the specified device; Creates a new DeviceMonitor object if none exists
	 */
	public DeviceMonitor getMonitor(String deviceId) {
		DeviceMonitor monitor = monitorsByDevice.get(deviceId);
		if (monitor == null) {
			monitor = new DeviceMonitor(deviceId);
			monitorsByDevice.put(deviceId, monitor);
		}
		return monitor;
	}
	
	public void addTestState(String releaseName) {
		this.addTestStateAt(new Date(), releaseName);
	}
	public void addTestStateAt(Date time, String releaseName){
		this.testStateChanges.add(new ReleaseInfo(time, releaseName));
	}
	public boolean hasTestStates() {
		return !this.testStateChanges.isEmpty();
	}
	/**
	 * Returns the name of the latest change at or before time, or "" when there are none or time
	 * precedes the first. It checks the end entry, then halves the range keeping start at or
	 * before time until the bounds are adjacent. E.g. changes at 10,20,30 and time 25: 30 is
	 * later, mid 1 (20) is not, so start becomes 1, the bounds are adjacent, and it returns the
	 * entry at 20.
	 */
	public String getTestStateAt(Date time){
		int startIndex = 0; 
		int endIndex = testStateChanges.size() - 1;
		int midIndex = 0;
		if (endIndex < 0) {
			return "";
		}
		if (time.before(testStateChanges.get(startIndex).getTime())){
			return "";
		}
		while(true) {
			ReleaseInfo rinfo = testStateChanges.get(endIndex);
			Date endTime = rinfo.getTime();
			if (time.after(endTime) || time.equals(endTime)) {
				return testStateChanges.get(endIndex).getName();
			}
			midIndex = startIndex + (endIndex -startIndex) / 2;
			Date midTime = testStateChanges.get(midIndex).getTime();
			if (time.after(midTime) || time.equals(midTime)) {
				startIndex = midIndex;
			} else {
				endIndex = midIndex;
			}
			if (endIndex - startIndex == 1) {
				return testStateChanges.get(startIndex).getName();
			}
		}
	}
	public void clearTestStates() {
		this.testStateChanges.clear();
	}

	@Override
	public void onEvent(Device device, DeviceStatus status) {
		// An Open device gets a monitor unless remote-only mode is on and the device is not
		// remote; every other status, including a filtered-out Open, removes the monitor.
		if (status == DeviceStatus.Open && (!remote || device.getDeviceInfo().isRemote())) {
			DeviceManager.initDeviceMonitor(device, true);
		} else {
			DeviceManager.removeDeviceMonitor(device);
		}
	}
	
	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	@Override
	public void onStart(Device device) {
		// no-op
	}

	@Override
	public void onStop(Device device) {
		// no-op
	}

	@Override
	public void onError(Device device) {
		// no-op
	}

	@Override
	public void onRestart(Device device) {
		// no-op
	}
}
