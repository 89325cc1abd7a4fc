/*
 * Receives captured screen images for an IosInjector, passes each one to handleFrame and tracks
 * the connection state. The first image received while disconnected marks the agent connected and
 * launched and fires a connected event. A null image, or an error while handling one, marks the
 * agent disconnected and fires a disconnected event, but only while the screenshot supplier is
 * still running.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ios.screen.ImageReader2;
import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.device.screen.ScreenListenerRegistry;

import java.awt.image.BufferedImage;

class ScreenCaptureListener implements ScreenListener
{
    ScreenCaptureListener(final IosInjector agent){
        this.agent = agent;
    }

    @Override
    public void newScreen(final BufferedImage screen)
    {
        // Read once, so both running checks below use the same supplier even if the agent's field
        // changes in the meantime.
        ImageReader2 localScreenshotSupplier = agent.screenshotSupplier;
        try
        {
            if (screen != null)
            {
                agent.handleFrame(false, screen);
                // The connected event fires only on the transition, not for every frame.
                if (!agent.connected)
                {
                    agent.connected = true;
                    agent.appLaunched = true;
                    agent.instrumentationVersion = Integer.MAX_VALUE;

                    IosInjector._log.debug("Connect: true");

                    ScreenListenerRegistry.INSTANCE.fireConnectionChanged(agent.deviceSession, true);
                }
            }
            else if ((localScreenshotSupplier != null) && (localScreenshotSupplier.isRunning()))
            {
                disconnect();
            }
        }
        catch (Exception e)
        {
            IosInjector._log.error("could not handle new screen capture", e);
            if ((localScreenshotSupplier != null) && (localScreenshotSupplier.isRunning())) {
                disconnect();
            }
        }
    }

    private void disconnect()
    {
        agent.connected = false;
        ScreenListenerRegistry.INSTANCE.fireConnectionChanged(agent.deviceSession, false);
    }
	
	final IosInjector agent;
}
