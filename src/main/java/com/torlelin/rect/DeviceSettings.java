/*
 * Process-wide dev mode switch, off by default, read by dump node code.
 */
package com.torlelin.rect;

public class DeviceSettings {
    public static boolean devMode = false;
}
