/*
 * Hash set of devices that starts out holding the device of the given step model; adding a device
 * already present leaves the set unchanged.
 */
package com.torlelin.image.report;

import com.torlelin.device.Device;

import java.util.HashSet;

@SuppressWarnings({"serial"})
class DeviceSet extends HashSet<Device> {
    final StepTableModel model;

    DeviceSet(StepTableModel model) {
        this.model = model;
        this.add(model.device);
    }
}
