/*
 * Known desktop sync tools, each with its install folder relative to a program-files directory and
 * a display name; WindowsAppDetector probes those folders.
 */
package com.torlelin.device.android;

public enum SyncManager {
    HTC("HTC\\HTC Sync Manager", "HTC Sync"), 
    SAMSUNG3("Samsung\\Kies3", "Samsung Kies3"), 
    SAMSUNG("Samsung\\kies", "Samsung Kies");

    private String path;
    private String appName;

    SyncManager(String path, String appName) {
        this.path = path;
        this.appName = appName;
    }

    public String getPath() {
        return path;
    }

    public String getAppName() {
        return appName;
    }
}
