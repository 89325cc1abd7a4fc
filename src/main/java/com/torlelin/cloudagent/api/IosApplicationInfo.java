package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.List;

/**
 * An application installed on an iOS device, as the agent lists it.
 */
public class IosApplicationInfo implements Serializable {
    /**
     * Must match on client and agent for lists of this class to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String bundleId;
    private String path;
    private boolean debug;
    private String version;
    private List<String> urlSchemes;
    private String bundleName;
    private String bundleDisplayName;
    private String bundleExecutable;

    /**
     * All fields are set once here; the class has no setters.
     */
    public IosApplicationInfo(String bundleId, String path, boolean debug, String version, List<String> urlSchemes,
                              String bundleName, String bundleDisplayName, String bundleExecutable) {
        this.bundleId = bundleId;
        this.path = path;
        this.debug = debug;
        this.version = version;
        // Kept as given, not copied, so later changes to the caller's list show here.
        this.urlSchemes = urlSchemes;
        this.bundleName = bundleName;
        this.bundleDisplayName = bundleDisplayName;
        this.bundleExecutable = bundleExecutable;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getPath() {
        return path;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getUrlSchemes() {
        return urlSchemes;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getBundleDisplayName() {
        return bundleDisplayName;
    }

    public String getBundleExecutable() {
        return bundleExecutable;
    }
}
