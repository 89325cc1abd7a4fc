/*
 * Base monitor handler that keeps the device id and a volatile stop flag; startMonitoring clears
 * the flag, stopMonitoring sets it, and parseSample returns null unless a subclass overrides it.
 */
package com.torlelin.monitor;

public abstract class AbstractDeviceMonitor implements MonitorHandler {

    protected final String deviceId;
    protected volatile boolean stop = false;
	public AbstractDeviceMonitor(String deviceId){
		this.deviceId = deviceId;
	}

    @Override
    public DeviceMonitorSample parseSample(Object rawSample) {
        return null;
    }

    @Override
    public void startMonitoring() {
        stop = false;
    }

    @Override
    public void stopMonitoring() {
        stop = true;
    }
}
