/*
 * Kinds of periodic cloud monitor task, each with display text. CloudServerMonitor gives one to
 * every FrameRateLimiter it builds, and getDisplayName returns the text set in the constructor.
 */
package com.torlelin.image.agent.cloud2;

public enum MonitorType {

    DeviceInfo("Monitor Cloud Server Devices Info"),
    ServerConfig("Monitor Cloud Server Configuration"),
    Applications("Monitor Cloud Server Applications"),
    LicenseExpiration("Monitor Cloud Server License Expiration"),
    LicenseAccess("Monitor Cloud Server License Access"),
    UserInfo("Monitor Cloud Server User Info"),
    NVProfile("Monitor Cloud Server NV Profiles"),
    SimCardInfo("Monitor Cloud Server Sim Cards Info"),
    DeviceInteraction("Update Device Interactions");

    String mName = null;

    MonitorType(String name) { mName = name;}

    public String getDisplayName() { return mName; }
}
