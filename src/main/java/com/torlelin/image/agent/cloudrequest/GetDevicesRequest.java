/*
 * Lists the devices of a cloud server whose status is exactly "online" and that DeviceUtils does
 * not classify as watches; a failure is logged and yields an empty list.
 */
package com.torlelin.image.agent.cloudrequest;

import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ValueSource;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class GetDevicesRequest implements ValueSource {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudEvent server;

    public GetDevicesRequest(CloudEvent server) {
        this.server = server;
    }

    @Override
    public Object getPrimaryValue() {
        try {
            // The status match is case-sensitive through equals; a device with a null status
            // throws, which sends the whole call to the empty-list fallback.
            return server.getDevices()
                    .stream()
                    .filter(info -> info.getDeviceStatus().equals("online"))
                    .filter(info -> DeviceUtils.isNotWatch(info))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            return getSecondaryValue();
        }
    }

    @Override
    public Object getSecondaryValue() {
        _log.error("Failed to " + toString());
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        return "Get devices request";
    }
}
