/*
 * Callback taking a device and whether its reader result succeeded.
 */
package com.torlelin.device.screen;

import com.torlelin.device.Device;

public interface ReaderListener extends Listener {

    void onReaderResult(Device dev, boolean success);

}
