package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * Bean sent between the cloud server and this client.
 */
public class CloudServerApplicationInfo implements Serializable {
    /**
     * Both ends of the remote call must hold the same serialVersionUID, or Java deserialization of
     * this bean fails with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null is a possible value here, unlike a primitive's 0.
     */
    private Long id;
    private String name;
    private String version;
    private String packageName;
    private String mainActivity;
    private String bundleIdentifier;
    private String osType;
    /**
     * A Boolean rather than a boolean, so null is a third value apart from false; unbox it only
     * after a null check.
     */
    private Boolean cameraSupport;
    private String notes;
    private Long createdAt;
    private Long fileSizeInBytes;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(String mainActivity) {
        this.mainActivity = mainActivity;
    }

    public String getBundleIdentifier() {
        return bundleIdentifier;
    }

    public void setBundleIdentifier(String bundleIdentifier) {
        this.bundleIdentifier = bundleIdentifier;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public Boolean getCameraSupport() {
        return cameraSupport;
    }

    public void setCameraSupport(Boolean cameraSupport) {
        this.cameraSupport = cameraSupport;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getFileSizeInBytes() {
        return fileSizeInBytes;
    }

    public void setFileSizeInBytes(Long fileSizeInBytes) {
        this.fileSizeInBytes = fileSizeInBytes;
    }
}
