/*
 * Derives a device query string from Appium capabilities. An explicit "deviceQuery" capability is
 * used verbatim; otherwise DeviceQueryBuilder builds the query. The constructor also copies
 * platformName and deviceName as strings, each null when absent.
 */
package com.torlelin.image.agent.appium;

import java.util.Map;

public class DeviceQuery {
    private String deviceQuery = "";
    private String deviceExtra = "";
    private String deviceName = "";
    private final String platformName;

    private String buildDeviceQuery(Map<String, Object> capabilities) {
        if (capabilities.containsKey("deviceQuery")) {
            return capabilities.get("deviceQuery").toString();
        } else {
            return DeviceQueryBuilder.toDeviceQuery(capabilities);
        }
    }

    public DeviceQuery(Map<String, Object> capabilities) {
        this.deviceQuery = buildDeviceQuery(capabilities);
        Object p = capabilities.get("platformName");
        this.platformName = p == null ? null : p.toString();
        Object d = capabilities.get("deviceName");
        this.deviceName = d == null ? null : d.toString();
    }

    public String getDeviceQuery() {
        return deviceQuery;
    }
}
