/*
 * Reader results set the owner's connected flag before calling onConnectionChanged. Frames reach
 * updateScreen unforced, so a disabled screen ignores them.
 */
package com.torlelin.device.screen;

import com.torlelin.device.Device;

// Passes screen data and connection events on to its DeviceScreen
final class ScreenEventRelay implements FrameListener, ReaderListener {
	final DeviceScreen owner;

	ScreenEventRelay(DeviceScreen owner) {
		this.owner = owner;
	}

	@Override
	public void onReaderResult(Device device, boolean readerStatus) {
		owner.connected = readerStatus;
		owner.onConnectionChanged(readerStatus);
	}

	@Override
	public void onFrame(DeviceFrame frame) {
		owner.updateScreen(frame, false);
	}
}
