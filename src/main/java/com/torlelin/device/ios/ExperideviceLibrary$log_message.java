/*
 * JNA callback given an int level and a raw message pointer.
 */
package com.torlelin.device.ios;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface ExperideviceLibrary$log_message extends Callback {
    void apply(int level, Pointer message);
}
