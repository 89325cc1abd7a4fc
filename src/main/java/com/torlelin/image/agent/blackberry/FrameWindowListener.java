/*
 * Once the screen window has closed, closes the session and disposes the properties dialog, each
 * only when it is present.
 */
package com.torlelin.image.agent.blackberry;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FrameWindowListener extends WindowAdapter
{
	final BlackberryScreenFrame frame;

	FrameWindowListener(BlackberryScreenFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void windowClosed(WindowEvent e)
	{
		if (frame.session != null) {
			frame.session.close();
		}
		if (frame.propertiesDialog != null) {
			frame.propertiesDialog.dispose();
		}
	}
}
