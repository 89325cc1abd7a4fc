/*
 * When the properties dialog closes, returns the screen view to normal by detaching the dump
 * selector, leaving web view mode, repainting and resetting its model, then restores the panel's
 * spy controls and deselects the toggle.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.image.locator.DumpSelector;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SpyWindowCloseListener extends WindowAdapter
{
    SpyWindowCloseListener(SpyLoaderThread owner){
        this.owner = owner;
    }

    @Override
    public void windowClosed(WindowEvent e)
    {
        this.owner.owner.panel.screenView.setDumpHandler((DumpSelector) null);
        this.owner.owner.panel.screenView.setWebViewMode(false);
        this.owner.owner.panel.screenView.repaint();
        this.owner.owner.panel.screenView.resetModel();

        this.owner.owner.restoreControls();
    }

    final SpyLoaderThread owner;
}
