/*
 * Forwards keyboard events from the studio UI to a device and records key releases.
 * dispatchKeyEvent first checks that this device's window is the one in use. In non-manual mode
 * its DeviceWindow must be active. In manual mode the device frame's window must be active, the
 * workspace's active view must show this device, and focus must not sit inside the report recorder
 * panel. Events that pass go to InputActionBuilder.
 */
package com.torlelin.image.deviceactions.listeners;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.InputActionBuilder;
import com.torlelin.image.report.ReportRecorder;

import imagestudio.FileChooserFactory;
import imagestudio.ImageStudioApp;
import imagestudio.panels.DeviceWindow;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

/**
 * The key event dispatcher of the device that handles every keyboard event
 * 
 * 
 *
 */
public class DeviceKeyDispatcher implements KeyEventDispatcher {

    private AbstractDevice device = null;
    private DeviceWindow panel;
    private Logger _log = Logger.getLogger(DeviceKeyDispatcher.class);

    public DeviceKeyDispatcher(AbstractDevice device,DeviceWindow panel) {
        this.panel = panel;
        this.device = device;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {

    	 try 
         {

    		 // Without both device and panel nothing is sent.
    		 if (device == null || panel == null)
 	        	return false;
         	if (!StudioConfig.isManualMode())
         	{
         		if(!panel.isActive())
         			return false;
         	} 
         	else 
         	{
         		if (!FileChooserFactory.findWindow((Component)device.getDeviceState().getUiFrame().getComponent()).isActive())
         			return false;        	
         		if (ImageStudioApp.instance.getWorkspace().getActiveView().getDevice() != device)
         			return false;
         		
	         	if(FileChooserFactory.isWithin(FileChooserFactory.findWindow((Component)device.getDeviceState().getUiFrame().getComponent()).getFocusOwner(), ReportRecorder.getInstance().getView().getContentPanel()))
	        		return false;
         	}
         	// An event is only sent when the device has an agent.
         	if (device.getAgent()==null)
         		return false;
         	// Press, release and typed events reaching here are all sent; only releases are also
         	// recorded.
         	InputActionBuilder iab = new InputActionBuilder(device, e);
         	iab.execute();
         	
         	if ((e.getID() == KeyEvent.KEY_RELEASED) && panel.getKeyRecorder() != null)
         	{
         		// Shift releases are not recorded; the key code is stored with its character as a
         		// one-character string.
         		if (e.getKeyCode() != KeyEvent.VK_SHIFT)
         		{
         			_log.debug("Key released " + e.getKeyChar());
         			panel.getKeyRecorder().recordKey(e.getKeyCode(), new String(new char[]{e.getKeyChar()}));
         		}
         	}
         	
		} catch (Exception e1) {
			// Any exception in the checks or sending is logged at debug level and swallowed.
			_log.debug("Failed to send key", e1);
	    }    	
    	

        // Returning false on every path lets the KeyboardFocusManager keep dispatching the event,
        // so the focused studio component still receives each key.
        return false;
    }
}
