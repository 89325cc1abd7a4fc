package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.SyncService;

import java.util.Map;

/**
 * An abstraction of the DDMlib device.
 */
public interface AndroidDevice {
    /**
     * Returns the serial number of the iDevice.
     *
     * @see IDevice#getSerialNumber()
     */
    public String getDeviceSerialNumber();

    /**
     * Returns the same value as getDeviceSerialNumber in the shown implementation.
     */
    String getSerialNumber();

    /**
     * Returns the properties of the iDevice.
     *
     * @see IDevice#getProperties()
     */
    @Deprecated
    Map<String, String> getProperties();

    /**
     * Returns the property value
     *
     * @see IDevice#getProperty(String)
     */
    String getProperty(String name);

    /**
     * @see IDevice#isOnline()
     */
    public boolean isOnline();

    /**
     * Returns whether the iDevice is an emulator.
     *
     * @see IDevice#isEmulator()
     */
    public boolean isEmulator();

    /**
     * Returns whether the iDevice is offline.
     *
     * @see IDevice#isOffline()
     */
    public boolean isOffline();

    /**
     * Gives access to file transfer with the device.
     */
    SyncService getSyncService();

    /**
     * @see IDevice#getScreenshot()
     */
    public byte[] getScreenshot();

    /**
     * @see IDevice#executeShellCommand(String, com.android.ddmlib.IShellOutputReceiver, long,
     *      java.util.concurrent.TimeUnit)
     */
    String executeShell(String cmd, long timeoutMillis);

    /**
     * @see IDevice#createForward(int, int)
     */
    void createForward(int localPort, int remotePort);

    /**
     * Must get the same port pair that was passed to createForward.
     */
    void removeForward(int localPort, int remotePort);

    /**
     * Returns the wrapped DDMlib device, for calls this interface does not cover.
     */
    IDevice getIDevice();

    /**
     * Copies a host file to the device path.
     */
    void pushFile(String local, String remote);

    /**
     * Copies a device file to the host path.
     */
    void pullFile(String remote, String local);

    /**
     * Starts collecting raw input events from the device.
     */
    void startEventCapture();

    /**
     * Stops the capture and returns what was collected so far.
     */
    String readEventOutput();
}
