package com.torlelin.image.agent.cloud2;

/**
 * Process-wide mutable settings with no synchronization.
 */
public class CloudSettings {
    public static int retryLimit = 8;
    public static boolean releaseWithoutCleanupEnabled = false;

    public static void setRetryLimit(int value) {
        retryLimit = value;
    }

    public static void setReleaseWithoutCleanupEnabled(boolean value) {
        releaseWithoutCleanupEnabled = value;
    }
}
