/*
 * Calls setText again with the stored full text on every resize, so the trim is recomputed for the
 * new width; all other component events are ignored.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class TruncatingLabelListener implements ComponentListener {
	@Override
	public void componentHidden(ComponentEvent e) { }

	@Override
	public void componentMoved(ComponentEvent e) { }

	@Override
	public void componentResized(ComponentEvent e) {
		label.setText(label.text);
	}
	
	@Override
	public void componentShown(ComponentEvent e) { }
	
	TruncatingLabelListener(TruncatingLabel label) { this.label = label; }

	final TruncatingLabel label;
}
