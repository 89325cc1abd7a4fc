/*
 * Run with a device id and revision number after that device enters a state.
 */
package com.torlelin.device.android.minicap;

interface StateListener {
    void process(String deviceId, int revisionNum);
}
