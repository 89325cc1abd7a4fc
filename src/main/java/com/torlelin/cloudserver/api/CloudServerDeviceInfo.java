package com.torlelin.cloudserver.api;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Bean sent between the cloud server and this client.
 */
public class CloudServerDeviceInfo implements Serializable {
    /**
     * Both ends must share this serialVersionUID, or deserialization of the bean fails with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both ids are plain Strings and may be null.
     */
    private String deviceId;
    /**
     * BaseDevice2 builds its DeviceInfo from this serial number and the name.
     */
    private String serialNumber;
    private String name;
    private String description;
    private String notes;
    private String deviceType;
    private String deviceCategory;
    private String deviceModel;
    private String manufacturer;
    private String osVersion;
    private String iosDeviceId;
    private String deviceStatus;
    private String agentHost;
    /**
     * The port is held as a String; it has to be parsed before use as a number.
     */
    private String agentPort;
    private String agentInternalHost;
    /**
     * A String like agentPort, and kept apart from that pair.
     */
    private String agentInternalPort;
    private String agentLocation;
    /**
     * A primitive: when no value was set it reads false, while the boxed audioSupport and
     * fastScreenEnabled below read null.
     */
    private boolean secured;
    private Boolean audioSupport;
    private Boolean fastScreenEnabled;
    private String ownerUsername;
    private String ownerHost;
    /**
     * Boxed, so null is possible and must be checked before unboxing.
     */
    private Long ownerProjectId;
    /**
     * Joda-Time DateTime values travel inside the bean, so Joda-Time must be on the classpath at
     * both ends.
     */
    private DateTime ownershipStart;
    private DateTime ownershipEnd;
    /**
     * Boxed and may be null, unlike currentTimeInMillis, which reads 0 when unset.
     */
    private Long adminReleaseTime;
    /**
     * Facade calls such as getDevices pass the same kind of client time as a separate argument.
     */
    private long currentTimeInMillis;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceCategory() {
        return deviceCategory;
    }

    public void setDeviceCategory(String deviceCategory) {
        this.deviceCategory = deviceCategory;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getIosDeviceId() {
        return iosDeviceId;
    }

    public void setIosDeviceId(String iosDeviceId) {
        this.iosDeviceId = iosDeviceId;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getAgentHost() {
        return agentHost;
    }

    public void setAgentHost(String agentHost) {
        this.agentHost = agentHost;
    }

    public String getAgentPort() {
        return agentPort;
    }

    public void setAgentPort(String agentPort) {
        this.agentPort = agentPort;
    }

    public String getAgentInternalHost() {
        return agentInternalHost;
    }

    public void setAgentInternalHost(String agentInternalHost) {
        this.agentInternalHost = agentInternalHost;
    }

    public String getAgentInternalPort() {
        return agentInternalPort;
    }

    public void setAgentInternalPort(String agentInternalPort) {
        this.agentInternalPort = agentInternalPort;
    }

    public String getAgentLocation() {
        return agentLocation;
    }

    public void setAgentLocation(String agentLocation) {
        this.agentLocation = agentLocation;
    }

    public boolean isSecured() {
        return secured;
    }

    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    public Boolean getAudioSupport() {
        return audioSupport;
    }

    public void setAudioSupport(Boolean audioSupport) {
        this.audioSupport = audioSupport;
    }

    public Boolean getFastScreenEnabled() {
        return fastScreenEnabled;
    }

    public void setFastScreenEnabled(Boolean fastScreenEnabled) {
        this.fastScreenEnabled = fastScreenEnabled;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public String getOwnerHost() {
        return ownerHost;
    }

    public void setOwnerHost(String ownerHost) {
        this.ownerHost = ownerHost;
    }

    public Long getOwnerProjectId() {
        return ownerProjectId;
    }

    public void setOwnerProjectId(Long ownerProjectId) {
        this.ownerProjectId = ownerProjectId;
    }

    public DateTime getOwnershipStart() {
        return ownershipStart;
    }

    public void setOwnershipStart(DateTime ownershipStart) {
        this.ownershipStart = ownershipStart;
    }

    public DateTime getOwnershipEnd() {
        return ownershipEnd;
    }

    public void setOwnershipEnd(DateTime ownershipEnd) {
        this.ownershipEnd = ownershipEnd;
    }

    public Long getAdminReleaseTime() {
        return adminReleaseTime;
    }

    public void setAdminReleaseTime(Long adminReleaseTime) {
        this.adminReleaseTime = adminReleaseTime;
    }

    public long getCurrentTimeInMillis() {
        return currentTimeInMillis;
    }

    public void setCurrentTimeInMillis(long currentTimeInMillis) {
        this.currentTimeInMillis = currentTimeInMillis;
    }
}
