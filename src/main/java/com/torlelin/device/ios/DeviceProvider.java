/*
 * Single-method abstraction through which callers obtain a Device on demand.
 */
package com.torlelin.device.ios;

import com.torlelin.device.Device;

interface DeviceProvider {
    public Device getDevice();
}
