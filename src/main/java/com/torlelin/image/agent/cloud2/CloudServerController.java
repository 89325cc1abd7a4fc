/*
 * A single enum constant acts as a facade over CloudServerManager. Most methods forward directly
 * to the backend. Those that need a server first look up its name with getFirstServerName.
 * getDevices adds failure handling, throttled logging and conversion to a set. The shared state is
 * the backend reference, taken once at construction, and the timestamp of the last device-count
 * log. CloudApplicationsLoader reaches this class through CONTROLLER to check readiness and fetch
 * applications.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.imagestudio.ServerConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public enum CloudServerController implements CloudServerListener {
    CONTROLLER;

    private final Logger log = Logger.getLogger(CloudServerController.class);

    /**
     * This is the time in milliseconds of the last device-count log. It starts at 0, so the first
     * non-empty fetch logs.
     */
    private long lastDeviceLogTime = 0;
    private CloudServerManager backend;

    private CloudServerController() {
        // The manager is looked up once, when the enum constant is initialized, and reused for
        // every call.
        backend = CloudServerManager.getInstance();
    }

    @Override
    public boolean isReady() {
        return backend.isCurrentServerConnected();
    }

    @Override
    public String getServerAddress() {
        return backend.getFirstServerName();
    }

    @Override
    public CloudServerUserInfo getUserInfo() {
        String server = getServerAddress();
        return backend.getUserInfo(server);
    }

    @Override
    public CloudServerLicenseInfo getLicenseExpiration() {
        return backend.getCurrentLicense();
    }

    @Override
    public CloudServerLicenseInfo getLicenseAccess() {
        String server = getServerAddress();
        return backend.getLicenseInfo(server);
    }

    @Override
    public Map<String, String> getCloudServerConfiguration() {
        return backend.getCloudServerConfiguration();
    }

    @Override
    public CloudConnectionStatus getConnectivityInfo() {
        String name = getServerAddress();
        // The status is requested for a ServerConfig rebuilt from the first server's name, not
        // from a stored configuration object.
        ServerConfig serverConfig = new ServerConfig(name);
        return backend.getConnectionStatus(serverConfig);
    }

    @Override
    public Set<CloudServerDeviceInfo> getDevices() {
        List<CloudServerDeviceInfo> reservedDevices;
        try {
            String server = getServerAddress();
            reservedDevices = backend.getReservedDevices(server);
        } catch (Exception e) {
            // Any exception yields an empty device list. The warning is skipped when the message
            // is null or exactly "Cloud Server is not configured", so an unconfigured server logs
            // nothing.
            if (e.getMessage() != null && !e.getMessage().equals("Cloud Server is not configured")) {
                log.warn("Cannot get device list from cloud server " + e.getMessage());
            }
            reservedDevices = new ArrayList<>();
        }
        // Logs only when at least one device is found and more than 240000 ms (four minutes) have
        // passed. For example, after a log at t=0, a call at t=200000 does not log, and a call at
        // t=250000 logs and resets the timestamp.
        boolean shouldLogDeviceNumber = reservedDevices.size() > 0 && System.currentTimeMillis() - lastDeviceLogTime > 240000;
        if (shouldLogDeviceNumber) {
            log.info("Number of online devices found on cloud server: " + reservedDevices.size());
            lastDeviceLogTime = System.currentTimeMillis();
        }
        // The set drops entries that are equal under CloudServerDeviceInfo's equals.
        return reservedDevices.stream().collect(Collectors.toSet());
    }

    /**
     * Connects again with the given configuration string, as stored by CloudServerConfigStore.
     */
    public void setServerConfiguration(String config) {
        backend.addServer(new ServerConfig(config));
    }

    public void removeServer(String serverName) {
        backend.removeServer(serverName);
    }

    public List<CloudServerApplicationInfo> getApplications() {
        return backend.getApplications();
    }

    public boolean hasValidLicense() {
        return backend.isCloudRestricted();
    }

    public boolean loadSimToDevice(String udid, CloudServerSim sim) {
        return backend.loadSimToDevice(udid, sim);
    }

    /**
     * Releases the device on the current server; the answer tells whether the release succeeded.
     */
    public boolean releaseDeviceOnCurrentServer(String udid) {
        return backend.releaseDeviceOnCurrentServer(udid);
    }

    public List<CloudServerSim> getAllSimCardForAgent(String agentAddr){
        return backend.getAllSimCardForAgent(agentAddr);
    }

    public boolean isPasswordAboutToExpire() {
        return backend.isPasswordAboutToExpire();
    }

    public void updateDeviceTimes(Map<String, Date> deviceMap) {
        backend.updateDates(deviceMap);
    }

    public List<CloudServerMssbTerminal> getMssbTerminals(String agentName) {
        return backend.getMssbTerminals(agentName);
    }

    public List<CloudServerNVProfile> getNvProfiles() {
        return backend.getNVProfiles();
    }

    public void initiateCall(String deviceId, String number, int timeoutSec) {
        backend.initiateCall(deviceId,  number, timeoutSec);
    }

    public void initiateSms(String deviceId, String number, String message) {
        backend.initiateSms(deviceId, number, message);
    }
}
