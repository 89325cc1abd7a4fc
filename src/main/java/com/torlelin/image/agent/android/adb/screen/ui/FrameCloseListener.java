/*
 * Runs on windowClosed, after the frame is disposed rather than on the close request. It closes
 * the frame's injector and disposes the properties dialog if either exists.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FrameCloseListener extends WindowAdapter {
	@Override
	public void windowClosed(WindowEvent e) {
		// No further use for the injector
		
		if (frame.injector != null)
			frame.injector.close();
		
		if (frame.propertiesDialog != null)
			frame.propertiesDialog.dispose();
		
	} // !windowClosed
	
	FrameCloseListener(DeviceScreenFrame frame) { this.frame = frame; }
	
	final DeviceScreenFrame frame;
}
