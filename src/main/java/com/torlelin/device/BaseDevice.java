/*
 * Holds the common identity and state of a device on top of Device2: name, type, host, network
 * address, reservation flag, model details and three timestamps. The address decides locality, and
 * isRemote, isReserved and isLocalDevice all derive from it. A device with the default loopback
 * address therefore counts as local and so as reserved. Only the timestamps and the platform id
 * have setters here.
 */
package com.torlelin.device;

import com.torlelin.device.ios.IosDeviceModel;

/**
 * Basic properties of a device object.
 */
public abstract class BaseDevice extends Device2 {
	protected String name = null;
	protected DeviceType deviceType = null;
	protected String host = null;
	protected String address = "127.0.0.1";
	protected boolean reserved = false;
	protected IosDeviceModel iosDevice = null;
	private long lastUsedTime = 0;
	private long lastCheckedTime = 0;
	private long lastSyncTime = 0;
	private String model = null;
	private String platformId = null;

	protected String wpIdentifier = null;
	protected Boolean emulator;

	public String getName() {
		// Falls back to the serial number from getSerialNumber when no name was set.
		return (name == null) ? getSerialNumber() : name;
	}

	public String getWpIdentifier() {
		return wpIdentifier;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Returns whether this is a remote device, as opposed to a locally
	 * connected device.
	 */
	public boolean isRemote() {
		return address != null && !address.startsWith("localhost")
				&& !address.startsWith("127.0.0.1");
	}

	/**
	 * Returns whether this device should be treated as a reserved device even
	 * if it is not explicitly marked as such.
	 */
	public boolean isReserved() {
		// Local devices always count as reserved; remote ones only when reserved is true.
		return reserved || !isRemote();
	}

	public IosDeviceModel getIosDevice() {
		return this.iosDevice;
	}

	public boolean isEmulator() {
		return emulator;
	}

	public boolean isLocalDevice() {
		// True only when a host is set, it does not start with "usb" and the address is local; a
		// host of "usb:1" gives false even on loopback.
		return getHost() != null && !getHost().startsWith("usb")
				&& !isRemote();
	}

	public long getLastUsedTime() {
		return lastUsedTime;
	}
	
	public void setLastUsedTime(long lastUsedTime) {
		this.lastUsedTime = lastUsedTime;
	}

	public long getLastCheckedTime() {
		return lastCheckedTime;
	}

	public void setLastCheckedTime(long lastCheckedTime) {
		this.lastCheckedTime = lastCheckedTime;
	}

	public long getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public String getModel() {
		return model;
	}
	
	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}
	
	
	
	
}
