/*
 * Turns a toolbar click into one device key press: it records the display key, then sends a
 * keydown and a keyup for the device key over the session's connection.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.logging.Log4jConfigurator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public 	class KeyButtonListener implements ActionListener{
	/**
	 * key is sent to the device; action is only passed to the recorder.
	 */
	int key;
	int action;
	protected BlackberryScreenFrame frame;

	public KeyButtonListener(BlackberryScreenFrame frame,int key,int action)
	{
		this.frame = frame;
		this.key = key;
		this.action = action;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (frame.getDeviceScreen() == null) {
			return;
		}
		if (frame.getKeyRecorder() != null) {
			frame.getKeyRecorder().recordKey(action, null); 
		}
		// Any failure while sending sets the connection to null and logs a warning instead of
		// raising.
		try {
			frame.getDeviceScreen().getConnection().sendKey("keydown",key);
			frame.getDeviceScreen().getConnection().sendKey("keyup",key);
		} catch (Exception e1) {
			frame.getDeviceScreen().setConnection((BlackBerryConnection)  null);
			Log4jConfigurator.getLogger(this).warn("",e1);
		}
	}
}
