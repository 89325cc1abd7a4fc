/*
 * Contract for platform handlers: turn raw samples into DeviceMonitorSample objects and start,
 * stop or close monitoring.
 */
package com.torlelin.monitor;

public interface MonitorHandler {

    DeviceMonitorSample parseSample(Object rawSample);

    void startMonitoring();

    void stopMonitoring();

    void close();

}
