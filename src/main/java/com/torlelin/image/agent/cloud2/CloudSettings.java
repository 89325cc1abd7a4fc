/*
 * Process-wide mutable settings in public static fields. CloudServerMonitor sets the
 * release-without-cleanup flag from server configuration.
 */
package com.torlelin.image.agent.cloud2;

public class CloudSettings {
    public static int defaultReservationHours = 8;
    public static boolean releaseWithoutCleanupEnabled = false;

    public static void setDefaultReservationHours(int value) {
        defaultReservationHours = value;
    }

    public static void setReleaseWithoutCleanupEnabled(boolean value) {
        releaseWithoutCleanupEnabled = value;
    }
}
