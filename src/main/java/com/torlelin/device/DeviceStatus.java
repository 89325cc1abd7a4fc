/*
 * Lists device states, and each label is the constant's name except InUse, which shows "In Use".
 */
package com.torlelin.device;

public enum DeviceStatus
{
	Open, 
	
	Ready, 
	
	Unknown, 
	
	Unreserved, 
	
	InUse("In Use"), 
	
	Offline, 
	
	Locked,

	Error,

	Unauthorized
	;

	private final String label;

	private DeviceStatus(String label)
	{
		this.label = label;
	}

	private DeviceStatus()
	{
		this.label = name();
	}

	public String getLabel()
	{
		return label;
	}
}
