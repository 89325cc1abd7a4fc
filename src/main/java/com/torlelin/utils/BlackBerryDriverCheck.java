/*
 * Detects the BlackBerry USB driver by looking for BbDevMgr.exe under Common Files. It checks both
 * Program Files folders, once through their environment variables and once through fixed C: paths.
 */
package com.torlelin.utils;

import java.io.File;

public class BlackBerryDriverCheck {

    private static Boolean driverInstalled = null;

    public static boolean isBlackBerryDriverInstalled() {

        // Only a positive result is cached; a cached false is checked again on each call, so a
        // driver installed later is still found.
        if (driverInstalled != null && driverInstalled)
            return driverInstalled;

        final String filePathWow64 = System.getenv("PROGRAMW6432");
        final String filePath = System.getenv("PROGRAMFILES");
        final File file1 = new File(filePath + "\\Common Files\\Research In Motion\\USB Drivers\\BbDevMgr.exe");
        final File file2 = new File(filePathWow64 + "\\Common Files\\Research In Motion\\USB Drivers\\BbDevMgr.exe");
        final File file3 = new File("C:\\Program Files\\Common Files\\Research In Motion\\USB Drivers\\BbDevMgr.exe");
        final File file4 = new File("C:\\Program Files (x86)\\Common Files\\Research In Motion\\USB Drivers\\BbDevMgr.exe");

        if (file1.exists() || file2.exists() || file3.exists() || file4.exists()) {
            driverInstalled = true;
            return driverInstalled;
        }

        driverInstalled = false;
        return driverInstalled;
    }

}
