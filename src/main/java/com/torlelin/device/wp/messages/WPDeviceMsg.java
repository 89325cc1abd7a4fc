/*
 * Describes one device: an id, a name, an emulator flag, two CoreCon strings and a nested status
 * object. Every field is set and read only through plain accessors with no validation, and a field
 * that is never set keeps its default of null or false.
 */
package com.torlelin.device.wp.messages;

public class WPDeviceMsg {
	String id=null;
	String name=null;
	/**
	 * Accessors are named isEmulator and setEmulator, the bean-style pair for a boolean property
	 * called emulator.
	 */
	boolean isEmulator;
	String coreConName;
	String coreConGuid;
	WPDeviceStatusMsg status;
	
	public WPDeviceStatusMsg getStatus() {
		return status;
	}
	public void setStatus(WPDeviceStatusMsg status) {
		this.status = status;
	}
	public String getCoreConName() {
		return coreConName;
	}
	public void setCoreConName(String coreConName) {
		this.coreConName = coreConName;
	}
	public String getCoreConGuid() {
		return coreConGuid;
	}
	public void setCoreConGuid(String coreConGuid) {
		this.coreConGuid = coreConGuid;
	}

	public boolean isEmulator() {
		return isEmulator;
	}
	public void setEmulator(boolean isEmulator) {
		this.isEmulator = isEmulator;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

}
