package com.torlelin.image.agent.wp;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A click on the status button checks again whether an instrumented application runs.
 */
class StatusButtonMouseListener extends MouseAdapter {
	final WPScreenDialog owner;

	StatusButtonMouseListener(WPScreenDialog owner) {
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Without a screen model the click does nothing; true asks for a refreshed answer.
		if (owner.screenModel != null)
			owner.updateInstrumentationStatus(owner.screenModel.hasInstrumentedApp(true));
	}
}
