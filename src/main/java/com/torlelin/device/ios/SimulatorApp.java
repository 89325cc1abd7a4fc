package com.torlelin.device.ios;

import java.util.List;

/**
 * What an application's Info.plist tells of it.
 */
public class SimulatorApp {
    private final String bundleId;
    /**
     * May be null; IosAppUtils then counts the app as a user app.
     */
    private final String path;
    private final boolean getTaskAllow;
    private final String shortVersion;
    private final List<String> urlSchemes;
    private final String bundleName;
    private final String displayName;
    private final String executable;
    private final String version;

    public SimulatorApp(String bundleId, String path, boolean getTaskAllow, String shortVersion, List<String> urlSchemes,
                        String bundleName, String displayName, String executable, String version) {
        this.bundleId = bundleId;
        this.path = path;
        this.getTaskAllow = getTaskAllow;
        this.shortVersion = shortVersion;
        // The list is stored as given, not copied, so later changes to it show here.
        this.urlSchemes = urlSchemes;
        this.bundleName = bundleName;
        this.displayName = displayName;
        this.executable = executable;
        this.version = version;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getPath() {
        return path;
    }

    public String getBundleExecutable() {
        return executable;
    }

    public String getBundleVersion() {
        return version;
    }
}
