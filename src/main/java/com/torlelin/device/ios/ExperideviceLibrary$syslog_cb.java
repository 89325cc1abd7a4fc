/*
 * JNA callback handed one byte per invocation by native code.
 */
package com.torlelin.device.ios;

import com.sun.jna.Callback;

public interface ExperideviceLibrary$syslog_cb extends Callback {
    void apply(byte b);
}
