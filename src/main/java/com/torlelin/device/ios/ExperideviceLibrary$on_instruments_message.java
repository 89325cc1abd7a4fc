/*
 * JNA callback given a type and message pointer, returning an int.
 */
package com.torlelin.device.ios;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface ExperideviceLibrary$on_instruments_message extends Callback {
    int apply(int type, Pointer message);
}
