/*
 * Detects macOS once from the os.name property and caches the answer.
 */
package com.torlelin.utils;

public class Platform2 {
    private static Boolean osxCache = null;

    public static boolean isOsx() {
        // Null means not yet computed; the check is repeated inside the lock so that only one
        // thread sets the value.
        if (osxCache == null) {
            synchronized (Platform2.class) {
                if (osxCache == null) {
                    osxCache = System.getProperty("os.name").contains("OS X");
                }
            }
        }

        return osxCache;
    }

    public static boolean isNotOsx() {
        return !isOsx();
    }

}
