/*
 * Roll manager that registers itself with DeviceManager as a listener when created; RollManager's
 * singleton is built from this class.
 */
package com.torlelin.image.roll;

import com.torlelin.device.DeviceManager;

final class DefaultRollManager extends RollManager {
    DefaultRollManager() {
        DeviceManager.getInstance().addListener(this);
    }
}
