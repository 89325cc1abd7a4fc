package com.torlelin.image.agent.iphone;

import com.torlelin.image.locator.DumpSelector;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class  SpyWindowCloseHandler extends WindowAdapter {
    final SpyProcessThread owner;

     SpyWindowCloseHandler(SpyProcessThread owner) {
		this.owner=owner;		
    }

	@Override
	public void windowClosed(WindowEvent e) {
		owner.owner.owner.screenPanel.setDumpSelector((DumpSelector) null);
		owner.owner.owner.screenPanel.setDumpVisible(false);
		owner.owner.owner.screenPanel.repaint();
		owner.owner.owner.screenPanel.clearSelection();
		owner.owner.resetSpyControls();
		owner.owner.owner.screenPanel.setSpyMode(false);	
	}
}
