/*
 * When the panel window is closed, closes the session in the background through SessionCloseWorker
 * and disposes the object spy properties dialog if one was created.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PanelCloseListener extends WindowAdapter
{
    PanelCloseListener(final IPhoneDevicePanel panel){
        this.panel = panel;
    }
	
    @Override
    public void windowClosed(WindowEvent e)
    {
        new SessionCloseWorker(this).execute();
        if (panel.propertiesDialog != null) {
            panel.propertiesDialog.dispose();
        }
    }
	
    final IPhoneDevicePanel panel;
}
