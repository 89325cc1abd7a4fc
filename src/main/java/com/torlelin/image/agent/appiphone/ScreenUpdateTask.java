/*
 * Draws the panel's latest frame on the event thread; onFrame queues it through invokeLater.
 */
package com.torlelin.image.agent.appiphone;

class ScreenUpdateTask implements Runnable
{
    ScreenUpdateTask(IPhoneDevicePanel panel){
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.updateScreen(panel.currentFrame);
    }
	

    final IPhoneDevicePanel panel;
}
