/*
 * Background poller that ends emulated wheel drags for one DeviceMouseListener, reading its shared
 * scroll state under the listener's lock every 50 ms.
 */
package com.torlelin.image.deviceactions.listeners;

// Releases a pending wheel scroll once no wheel event arrived for 600 ms
class ScrollIdleThread extends Thread {
	final DeviceMouseListener owner;
	
	ScrollIdleThread(DeviceMouseListener owner, String pname) {
		super(pname);
		this.owner = owner;
		start();
	}
	@Override
	public void run() {
		// Exits when stopped, once the device is collected, or on interruption; other exceptions
		// are ignored and polling continues.
		while (!owner.stopped) {
			try {
				if (owner.getDevice() == null) {
					break;
				}
				sleep(50);
				synchronized (owner) {
					if (owner.scrollOffset != 0) {
						if (owner.wheelEvent != null) {
							if (owner.wheelEvent.getWhen() + 600 < System.currentTimeMillis()) {
								owner.flushScroll(owner.wheelEvent);	
								owner.wheelEvent = null;
							}									
						}
					}				
				}
			} catch (InterruptedException ie) {
				break;
			} catch (Exception e) {
			}
		}
	}
}
