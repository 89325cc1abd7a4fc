/*
 * Connection status, with a third value, UNKNOWN, besides connected and not connected.
 */
package com.torlelin.device.ios.profile.devportal;

public enum ConnectionState {
    CONNECTED, NOT_CONNECTED, UNKNOWN;
}
