/*
 * Holds a device serial number in two fields, where the deprecated deviceSerialNumber, when set,
 * wins over serialNumber in getSerialNumber.
 */
package com.torlelin.device;

public class Device2
{
	public String serialNumber = null;
	@Deprecated
	protected String deviceSerialNumber = null;
	
	public String getSerialNumber()
	{
		return deviceSerialNumber == null ? serialNumber : deviceSerialNumber;
	}
	
	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}
	
	@Deprecated
	public void setDeviceSerialNumber(String serialNumber)
	{
		this.deviceSerialNumber = serialNumber;
	}

	@Deprecated
	public String getDeviceSerialNumber()
	{
		return deviceSerialNumber;
	}

	/**
	 * Returns serialNumber alone and ignores any value set through the deprecated setter.
	 */
	public String getSerialNumberRaw()
	{
		return serialNumber;
	}
}
