/*
 * Listener interface that receives a DeviceFrame through onFrame.
 */
package com.torlelin.device.screen;

public interface FrameListener extends Listener {

  void onFrame(DeviceFrame df);

}
