/*
 * Returns the cloud server's devices that DeviceUtils.isUsable accepts, falling back to an empty
 * list when the call throws.
 */
package com.torlelin.image.agent.cloudrequest;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ValueSource;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class GetNonOfflineDevicesRequest implements ValueSource {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudEvent server;

    public GetNonOfflineDevicesRequest(CloudEvent server) {
        this.server = server;
    }

    @Override
    public Object getPrimaryValue() {
        try {
            return server.getDevices().stream()
                    .filter(this::isNotOffline)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // A failure returns an empty list directly without logging; only getSecondaryValue
            // writes the error.
            return new ArrayList<>();
        }
    }

    /**
     * Delegates fully to DeviceUtils.isUsable, so what counts as not offline is decided there and
     * not by comparing a status string.
     */
    private boolean isNotOffline(CloudServerDeviceInfo info) {
        return DeviceUtils.isUsable(info);
    }

    @Override
    public Object getSecondaryValue() {
        _log.error("Failed to " + toString());
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        return "Get Non Offline Devices request";
    }

}
