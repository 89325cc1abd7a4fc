/*
 * Turns a user locator into a server locator for a device.
 */
package com.torlelin.image.locator;

public interface LocatorConverter {
    String convert (String device,String serverLocator, boolean onScreen);
}
