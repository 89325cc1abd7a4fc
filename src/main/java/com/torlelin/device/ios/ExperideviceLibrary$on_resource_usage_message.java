/*
 * JNA callback given a single raw pointer argument by native code.
 */
package com.torlelin.device.ios;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface ExperideviceLibrary$on_resource_usage_message extends Callback {
    void apply(Pointer resource_usage_left);
}
