/*
 * Closes the application on the panel's device when the exit button is pressed, passing null to
 * applicationClose.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseAppListener implements ActionListener
{
    CloseAppListener(IPhoneDevicePanel panel){
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        panel.device.applicationClose(null);
    }

    final IPhoneDevicePanel panel;
}
