/*
 * A map of environment variables that starts with one entry, SB_NOTIFICATION_FILE_PATH, holding
 * the given file path.
 */
package com.torlelin.ios.simulator;

import java.util.HashMap;

class NotificationEnvironment extends HashMap<String, String> {
    private final String filePath;

    NotificationEnvironment(IosSimulatorControl owner, String filePath) {
        this.filePath = filePath;
        this.put("SB_NOTIFICATION_FILE_PATH", this.filePath);
    }
}
