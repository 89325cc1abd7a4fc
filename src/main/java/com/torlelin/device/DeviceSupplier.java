package com.torlelin.device;

/**
 * Supplies a {@link Device}.
 */
public interface DeviceSupplier
{
	/**
	 * Returns the device this supplier provides.
	 */
	public Device getDevice();
}
