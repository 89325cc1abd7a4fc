/*
 * On each mouse click on the component it is attached to, sends the "{wake}" gesture to the
 * frame's device.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickWakeListener extends MouseAdapter {
	@Override
	public void mouseClicked(MouseEvent e) {
		frame.device.performGesture("{wake}", null, -1, false, -1, -1);
	}
	
	ClickWakeListener(DeviceScreenFrame frame) { this.frame = frame; }
	
	final DeviceScreenFrame frame;
}
