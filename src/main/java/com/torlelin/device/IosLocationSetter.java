/*
 * Sets or clears a simulated location on an iOS device, choosing the route by whether the device
 * info marks the device as remote. Local devices go straight to IosLocationSimulator with the
 * device serial number. Remote devices get an IosDevicesService client built from the remote
 * agent's host:port string, and that client is closed in finally after its single call.
 * Coordinates are passed as decimal strings, and caught exceptions are rethrown as
 * InternalException with DEVICE_INTERACTION.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.ios.IosLocationSimulator;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.GeoLocation;

class IosLocationSetter implements LocationAwareElement {
    final BaseIosDevice device;

    IosLocationSetter(BaseIosDevice device) {
        this.device = device;
    }

    @Override
    public void setLocationListener(GeoLocation location) {
        if (!device.deviceInfo.isRemote()) {
            try {
                // String.valueOf on a double gives forms such as 32.0, or 1.0E-4 for values under
                // 0.001.
                IosLocationSimulator.setLocation(device.deviceInfo.getDeviceSerialNumber(), String.valueOf(location.getLatitude()),
						String.valueOf(location.getLongitude()));

            } catch (Exception e) {
                throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
            }
        } else {
            // send a remote set location command
            IosDevicesService iService = null;
            try {
                // The remote agent must read host:port, so agent:8080 gives host agent and port
                // 8080. A value without a colon fails on tokens[1], and a non-numeric port throws
                // NumberFormatException; both are rewrapped below.
                String[] tokens = device.deviceInfo.getRemoteAgent().split(":");
                String host = tokens[0];
                int port = Integer.parseInt(tokens[1]);
                iService = AgentManagementClientFactory.createIosService(host, port, 30000,
                        device.deviceInfo.isAgentSecured());

                // The remote call sends getSerialNumber, while the local path uses
                // getDeviceSerialNumber.
                iService.setLocation (device.deviceInfo.getSerialNumber(), String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            } catch (Exception e) {
                throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
            } finally {
                // A client is closed only if one was created; the null check covers a failure
                // before or during creation.
                if (iService != null) {
                    AgentManagementClientFactory.closeClient(iService);
                }
            }
        }

    }

    @Override
    public void clearLocation() {
        if (!device.deviceInfo.isRemote()) {
            try {
                IosLocationSimulator.clearLocation(device.deviceInfo.getDeviceSerialNumber());

            } catch (Exception e) {
                throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
            }
        }
        else {
            // Same remote route as setLocationListener, but only the serial number is sent.
            IosDevicesService iService = null;
            try {
                String[] tokens = device.deviceInfo.getRemoteAgent().split(":");
                String host = tokens[0];
                int port = Integer.parseInt(tokens[1]);
                iService = AgentManagementClientFactory.createIosService(host, port,  30000, device.deviceInfo.isAgentSecured());
                iService.clearLocation(device.deviceInfo.getSerialNumber());
            } catch (Exception e) {
                throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
            } finally {
                if (iService != null){
                    AgentManagementClientFactory.closeClient(iService);
                }
            }
        }
    }
}
