/*
 * When the properties dialog closes, it detaches the dump selector from the screen panel, leaves
 * web view mode, repaints, resets the panel model and restores the spy and hardware-key buttons.
 */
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
		owner.owner.owner.screenPanel.setDumpHandler((DumpSelector) null);
		owner.owner.owner.screenPanel.setWebViewMode(false);
		owner.owner.owner.screenPanel.repaint();
		owner.owner.owner.screenPanel.resetModel();
		owner.owner.resetSpyControls();
		owner.owner.owner.screenPanel.setWebViewMode(false);	
	}
}
