/*
 * Variant for the arrow buttons that records the key like its parent but sends it through
 * pressArrowKey with no modifier flags.
 */
package com.torlelin.image.agent.blackberry;

import java.awt.event.ActionEvent;

public class KeyButtonRepeatListener extends KeyButtonListener {
	
	public KeyButtonRepeatListener(BlackberryScreenFrame frame,int key,int action)
	{
		super(frame, key, action);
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
		int flags = 0;
		
		BlackBerryConnection device = frame.getDeviceScreen().getConnection();
		// Codes that are not arrow keys are recorded but not sent.
		if (device.isArrowKey(key)) {
			device.pressArrowKey(key, flags);
		}
	}
	

}
