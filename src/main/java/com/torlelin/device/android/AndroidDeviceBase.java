/*
 * Holds a WakeController screen monitor for a device, which startScreenMonitor creates with this
 * object as its listener. assertConnected wakes the screen through the monitor, or throws if the
 * monitor was never started or has been stopped. onDeviceEvent ignores every event.
 */
package com.torlelin.device.android;

import com.torlelin.device.BaseDevice;
import com.torlelin.device.DeviceEventListener;
import com.torlelin.device.WakeController;
import com.torlelin.image.agent.InternalException;

public class AndroidDeviceBase implements DeviceEventListener {

	protected WakeController screenMonitor;
	protected BaseDevice device;
	
	protected void startScreenMonitor() {
		screenMonitor = new WakeController(device).startMonitoring(this);
	}

	@Override
	public void onDeviceEvent(ScreenMode orientation) {
		
	}
	
	public void stopScreenMonitor() {
        if (screenMonitor != null) {
            screenMonitor.stop();
            // Clearing the reference makes later assertConnected calls throw and makes a second
            // stop do nothing.
            screenMonitor = null;
        }
    }
	
	public void assertConnected() {
        if (screenMonitor != null) {
        	screenMonitor.wakeScreen();
        } else {
            throw new InternalException(null, "The connection to device's screen monitor was lost", InternalException.OPERATION_FAILURE);
        }
    }
}
