package com.torlelin.image.agent.wp;

import com.torlelin.device.wp.messages.WPDeviceListMsg;

/**
 * Opens the window of the first phone the Windows Phone service lists.
 */
class WPScreenDialogLauncher implements Runnable {

	@Override
	public void run() {
		WPDeviceListMsg list = WPDeviceManager.getInstance().getDeviceList();
		// Covers a null reply, a null device array and an empty one. All three are logged and
		// nothing opens.
		if (list == null || list.getDevices() == null || list.getDevices().length == 0) {
			WPScreenDialog.log.error("No Windows Phone device is listed");
			return;
		}
		// Only the first listed device is used.
		WPDeviceImpl device = new WPDeviceImpl(list.getDevices()[0]);
		device.startDevice(10000);
		device.openWindow();
	}
}
