/*
 * Passes the web view checkbox's selected state to the device's setWebviewReady on each click,
 * holding this listener's lock during the call.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectionToggleListener implements ActionListener
{
    SelectionToggleListener(IPhoneDevicePanel panel){
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        synchronized (this)
        {
            panel.device.setWebviewReady(panel.webViewCheckBox.isSelected());
        }
    }
	

    final IPhoneDevicePanel panel;
}
