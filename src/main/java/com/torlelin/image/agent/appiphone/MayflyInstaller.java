/*
 * Installs Mayfly.ipa from ./bin/native, relative to the working directory, onto an iOS device and
 * launches it by bundle id. The static map marks a udid only after installApplication returns, so
 * each device is installed once per JVM and an install that throws is retried next call.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ios.IosDeviceManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MayflyInstaller {
    private static Map<String,Boolean> installedApps = new HashMap<String,Boolean>();
    
    public static void installAndLaunch(String udid) {
        installIfNeeded(udid); 
        IosDeviceManager.launchApplication("com.torlelin.Mayfly", udid);
    }

    public static void installIfNeeded(String udid) {
        File mayflyIpa = new File("./bin/native/Mayfly.ipa");
        if (!Boolean.TRUE.equals(installedApps.get(udid))) {
            IosDeviceManager.installApplication(mayflyIpa.getAbsolutePath(), udid);
            installedApps.put(udid,true);
        }
    }
}
