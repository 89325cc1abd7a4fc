/*
 * Applies named network-condition profiles to remote devices through cloud events, either with no
 * end or for a set number of milliseconds. For each serial number it keeps an active (endless)
 * profile and at most one pending (timed) profile. A timed profile is sent on top of the active
 * one, and its ResetTask later re-applies the active one. Every change first sends a cancel event
 * for the device. Profile names come from the cloud server and are cached by loadProfileNames.
 */
package com.torlelin.image.network;

import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.device.Device;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerController;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

// the manager is global and singleton
public class NetworkConditionsManager {
	private static Logger log = Logger.getLogger(NetworkConditionsManager.class);

	// singleton instance
	private static volatile NetworkConditionsManager instance = null;

	/**
	 * One java.util.Timer thread runs every ResetTask.
	 */
	private Timer timer = null;
	private String[] profileNames = null;

	private NetworkConditionsManager() {
		activeProfiles = new HashMap<String, NetworkProfile>();
		pendingProfiles = new HashMap<String, NetworkProfile>();

		timer = new Timer();
	}

	public static NetworkConditionsManager getInstance() {
		// double-checked locking
		if (instance == null) {
			synchronized (NetworkConditionsManager.class) {
				if (instance == null) {
					instance = new NetworkConditionsManager();
				}
			}
		}

		return instance;
	}

	public static boolean isBlank(String str) {
		// Whitespace-only names count as blank.
		return (str == null || str.trim().isEmpty());
	}

	public boolean hasPendingProfile(String serialNumber) {
		return pendingProfiles.get(serialNumber) != null;
	}

	public boolean hasActiveProfile(String serialNumber) {
		return activeProfiles.get(serialNumber) != null;
	}

	public void setNetworkConditions(Device device, String profileName) throws Exception {
		setNetworkConditionsTimed(device, profileName, 0);
	}

	/**
	 * duration is a Timer delay in milliseconds, and 0 means no end. Only remote devices are
	 * accepted, and a blank profile name resets instead.
	 */
	public void setNetworkConditionsTimed(Device device, String profileName, int duration) throws Exception {
		String serialNumber;
		String deviceName;
		String ipAddress = null;
		String computedPname;

		if (device == null)
			throw new Exception("Unable to set network conditions, device is not set");

		if (!device.getDeviceInfo().isRemote())
			throw new Exception("This device is not a cloud device.");
		serialNumber = device.getDeviceInfo().getSerialNumber();
		deviceName = device.getFullName();
		// set blank - reset and exit
		if (isBlank(profileName)) {
			resetNetworkConditions(serialNumber, deviceName);
			return;
		}

		try {
			if (isHostPortPair(profileName)) {
				String[] split = profileName.split(":");
				computedPname = split[0].trim();
				ipAddress = split[1].trim();
			} else {
				InetAddress address = device.getWifiAddress();
				if (address == null)
					throw new Exception("Unable to get device IP address");
				ipAddress = address.getHostAddress();
				if (ipAddress == null)
					throw new Exception("Unable to get device IP address");
				computedPname = profileName;
			}
		} catch (Exception e) {
			throw new Exception("Unable to get device IP address");
		}
		if ("127.0.0.1".equals(ipAddress))
			throw new Exception("Illegal device IP address");

		// normal process
		scheduleProfile(serialNumber, ipAddress, deviceName, computedPname, duration);
	}

	/**
	 * The pending entry is removed in the condition itself, so it is gone in both branches.
	 */
	public void resetNetworkConditions(String serialNumber, String deviceName) {

		// no timed profile pending: drop the active one
		if (pendingProfiles.remove(serialNumber) == null) {
			// With no timed profile, reset means dropping the endless one too.
			activeProfiles.remove(serialNumber);
			notifyDevice(serialNumber, deviceName);
			return;
		}
		// timed profile ended: re-apply the active profile
		else {
			notifyDevice(serialNumber, deviceName);
			// After a timed profile ends, the endless profile, if any, is sent again.
			NetworkProfile cp = activeProfiles.get(serialNumber);
			if (cp != null)
				applyProfile(serialNumber, cp.getIpAddress(), cp.getDeviceName(), cp.getProfileName());
		}

	}

	private void notifyDevice(String serialNumber, String deviceName) {
		CloudEvent.getForCurrentUser().cancelProfileApply(serialNumber, deviceName);
	}

	private void scheduleProfile(String serialNumber, String ipAddress, String deviceName, String profileName,
			int duration) {
		// cancel previous task if exists
		NetworkProfile np = pendingProfiles.remove(serialNumber);
		if (np != null) {
			TimerTask tt = np.getTimerTask();
			if (tt != null) {
				tt.cancel();
			}
		}

		// endless
		if (duration == 0) {
			activeProfiles.put(serialNumber, new NetworkProfile(ipAddress, deviceName, profileName, null));
			notifyDevice(serialNumber, deviceName);
			applyProfile(serialNumber, ipAddress, deviceName, profileName);
		}

		// timed
		else {
			TimerTask tt = new ResetTask(this, serialNumber, deviceName);
			timer.schedule(tt, duration);
			pendingProfiles.put(serialNumber, new NetworkProfile(ipAddress, deviceName, profileName, tt));
			notifyDevice(serialNumber, deviceName);
			applyProfile(serialNumber, ipAddress, deviceName, profileName);
		}
	}

	private void applyProfile(String serialNumber, String target, String deviceName, String profileName) {
		CloudEvent.getForCurrentUser().applyProfile(serialNumber, target, deviceName, profileName);
	}

	// profile name and target address separated by a single colon
	private static boolean isHostPortPair(String str) {
		if (str == null)
			return false;
		// Example: "a:b:c" splits into three parts and is treated as a plain profile name.
		String parts[] = str.split(":");
		return parts.length == 2;
	}

	/**
	 * These null initializers run before the constructor body, so the maps the constructor creates
	 * are kept.
	 */
	private Map<String, NetworkProfile> activeProfiles = null;
	private Map<String, NetworkProfile> pendingProfiles = null;

	public void loadProfileNames() {
		// A cloud controller that is not ready, or any exception, leaves an empty name array.
		boolean cloudStopped = !CloudServerController.CONTROLLER.isReady();

		// get remote profiles
		List<CloudServerNVProfile> profiles = null;
		try {
			profiles = cloudStopped ? new ArrayList<CloudServerNVProfile>() : CloudServerController.CONTROLLER.getNvProfiles();
			profileNames = profiles.stream().map(p -> p.getName()).collect(Collectors.toList()).toArray(new String[0]);
		} catch (Exception e) {
			profileNames = new String[0];
		}

	}

	/**
	 * Call loadProfileNames first, because profileNames is null until then. Example: names [A, B]
	 * with addBlank give ["", A, B].
	 */
	public String[] getProfileNames(boolean addBlank) {
		int blank = addBlank ? 1 : 0;
		String[] arr = new String[profileNames.length + blank];
		System.arraycopy(profileNames, 0, arr, blank, profileNames.length);
		if (addBlank) {
			arr[0] = "";
		}
		return arr;
	}
}
