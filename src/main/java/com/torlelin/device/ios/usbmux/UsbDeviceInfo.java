/*
 * Immutable record of one USB-attached device. Its two int ids, serial number, long location id
 * and connection type are fixed by the constructor and only read back through getters.
 */
package com.torlelin.device.ios.usbmux;

public class UsbDeviceInfo
{
  private final int deviceId;
  private final int productId;
  private final String serialNumber;
  private final long locationId;
  private final String connectionType;

  /**
   * Stores every argument as given, with no validation, so null strings stay null.
   */
  public UsbDeviceInfo(int deviceId, int productId, String serialNumber, long locationId, String connectionType) {
    this.deviceId = deviceId;
    this.productId = productId;
    this.serialNumber = serialNumber;
    this.locationId = locationId;
    this.connectionType = connectionType;
  }

  public int getDeviceId() {
    return this.deviceId;
  }

  public int getProductId() {
    return this.productId;
  }

  public String getSerialNumber() {
    return this.serialNumber;
  }

  public long getLocationId() {
    return this.locationId;
  }

  public String getConnectionType() {
    return this.connectionType;
  }
}
