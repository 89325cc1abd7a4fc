package com.torlelin.device;

/**
 * Marker interface.
 */
public interface DeviceMarker {
}
