/*
 * Mutable record of one named forward; each port stays -1 until assigned.
 */
package com.torlelin.device.android;

public class PortForward {
    public int local = -1;
    public int remotePort = -1;
    public int extraPort = -1;
    public String name;
}
