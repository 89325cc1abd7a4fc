/*
 * Checked exception whose message is always the same fixed text.
 */
package com.torlelin.image.agent.iphone.iosbridge;

public class PortNotFoundOnDeviceException extends Exception {
    public PortNotFoundOnDeviceException() {
        super("Could not connect to an application on the device");
    }
}
