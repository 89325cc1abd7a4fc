/*
 * Detects installed Windows software in two ways: by matching display names in the uninstall
 * registry, and by checking for the sync tools' install folders under the program-files
 * directories.
 */
package com.torlelin.device.android;

import com.torlelin.utils.WindowsRegistry;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class WindowsAppDetector {
    public static boolean isAppInstalled(String... keys) throws IllegalAccessException, InvocationTargetException {
        // The same root key value is used both to list the subkeys and to read each DisplayName.
        final int key = -2147483646;
        final String applicationsKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\";
        for (final String subKey : WindowsRegistry.readStringSubKeys( key, applicationsKey)) {
            for (final String appKey : keys) {
                // The comparison is exact and case-sensitive; a null DisplayName never matches,
                // and an empty keys array makes the method return false.
                if (appKey.equals(WindowsRegistry.readString(key,applicationsKey+ subKey, "DisplayName"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static SyncManager[] findInstalledSyncManagers() {
        // Insertion-ordered set, so a tool found under both directories is listed once, in the
        // order first seen: directory order, then enum order. With neither variable set, the array
        // is empty.
        LinkedHashSet<SyncManager> result = new LinkedHashSet<SyncManager>();
        final String prog = System.getenv("ProgramFiles");
        final String progx86 = System.getenv("ProgramFiles(x86)");
        ArrayList<String> dirs = new ArrayList<String>();
        if ( prog != null) {
            dirs.add(prog);
        }
        if ( progx86 != null) {
            dirs.add(progx86);
        }
        for (String dir : dirs) {
            for (final SyncManager manager : SyncManager.values()) {
                final File file = new File(dir + "\\" + manager.getPath());
                if (file.exists()) {
                    result.add(manager);
                }
            }
        }
        return result.toArray(new SyncManager[0]);
    }

}
