/*
 * Packs the device frame to its new preferred sizes and raises it; onFrame posts it through
 * invokeLater.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

class PackFrameTask implements Runnable {
	@Override
	public void run() {
		frame.pack();
		frame.toFront();			
	}
	
	PackFrameTask(DeviceScreenFrame frame) { this.frame = frame; 	}
	
	final DeviceScreenFrame frame; 
}
