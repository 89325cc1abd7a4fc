/*
 * Marker type for device settings that adds nothing to the screen configuration it extends.
 */
package com.torlelin.settings;

import com.torlelin.device.android.minicap.ScreenConfig;

public interface DeviceSettings extends ScreenConfig{

}
