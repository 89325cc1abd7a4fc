package com.torlelin.image.agent.wp;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The spy button turns the screen's object spy on and off.
 */
class SpyToggleListener implements ActionListener {
	final WPScreenDialog owner;

	SpyToggleListener(WPScreenDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionRecorder.recordAction("Object Spy", this);
		// Follows the button's state after the click instead of flipping the panel, so button and
		// panel stay in step.
		owner.screenPanel.setWebViewMode(owner.spyButton.isSelected());
	}
}
