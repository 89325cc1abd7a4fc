/*
 * On window close, it logs, closes the display connection if there is one and clears the window's
 * reference so later power clicks do nothing. It also disposes any open properties dialog.
 */
package com.torlelin.image.agent.iphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class  WindowCloseHandler extends WindowAdapter {
    final IPhoneDeviceWindow owner;

	

	WindowCloseHandler( IPhoneDeviceWindow owner) {
		this.owner=owner;
	}

	@Override
	public void windowClosed(WindowEvent e) {
		IPhoneDeviceWindow._log.debug("Close iPhone screen");
		if (owner.device != null) {
			owner.device.close();
		}
		owner.device = null;
		if (owner.propertiesDialog != null)
			owner.propertiesDialog.dispose();
	}
}
