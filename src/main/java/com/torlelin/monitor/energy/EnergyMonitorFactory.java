/*
 * Singleton that creates and caches one EnergyMonitor per device serial number. It picks the type
 * from the device: local iOS, remote iOS only on agents at version 10.8 or later, or Android.
 * Other device types get the shared null monitor, which is not cached.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.BaseDevice2;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.device.AgentRegistry;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.AgentConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public enum EnergyMonitorFactory {
    INSTANCE;

    protected final static Logger _log = Logger.getLogger(EnergyMonitorFactory.class);

    /**
     * Concurrent map keyed by serial number; no entries are removed here, so a serial keeps the
     * first monitor built for it.
     */
    final Map<String, EnergyMonitor> monitorsBySerial;

    EnergyMonitorFactory(){
        monitorsBySerial = new ConcurrentHashMap<>();
    }

    public EnergyMonitor getMonitor(Device device) {
        DeviceInfo deviceInfo = device.getDeviceInfo();
        String serialNumber = deviceInfo.getSerialNumber();
        if (!monitorsBySerial.containsKey(serialNumber)) {
            EnergyMonitor energyMonitor;
            DeviceType deviceType = deviceInfo.getDeviceType();
            boolean localDevice = !deviceInfo.isRemote();
            switch (deviceType) {
                case IOS_APP:
                    energyMonitor =
                            localDevice ? new IosEnergyMonitor(serialNumber) : createRemoteIosMonitor(device);
                    break;
                case ANDROID:
                    // The cast requires Android devices to be BaseDevice2 instances.
                    energyMonitor = new AndroidEnergyMonitor((BaseDevice2) device);
                    break;
                default:
                    _log.debug("Unsupported device type - energy monitor wasn't created");
                    // Returned without caching, so an unsupported type is checked again on every
                    // call.
                    return EnergyMonitor.nullMonitor;
            }
            monitorsBySerial.put(serialNumber, energyMonitor);
        }
        return monitorsBySerial.get(serialNumber);
    }

    private EnergyMonitor createRemoteIosMonitor(Device device) {
        AgentConnection agentConnection = AgentRegistry.getInstance().agentFor(device.getDeviceInfo().getRemoteAgent());
        // Agent version gate: per the message below, 10.7 is rejected while 10.8 or later is
        // accepted.
        if (null != agentConnection && agentConnection.isVersionAtLeast(10, 8)) {
            return new RemoteIosEnergyMonitor(device);
        } else {
            String errorMessage = "Energy monitoring is only supported for iOS devices on cloud agent with version 10.8 and up";
            _log.error(errorMessage);
            throw new InternalException(null, errorMessage, InternalException.OPERATION_FAILURE);
        }
    }

}
