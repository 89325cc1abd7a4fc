/*
 * Drains an AckQueue on its own thread, writing and flushing each ScreenMessage as soon as it is
 * taken. The stopped flag is only checked after a send, so a thread blocked in take keeps waiting
 * until another message arrives. Every send failure is logged and ends the thread.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;

class AckSenderThread extends Thread {

	AckSenderThread(AckQueue owner, String name, DataOutputStream out) {
		super(name);
		this.owner = owner;
		this.out = out;
	}
	
    public void run() {
    	for (;;) {
    		ScreenMessage msg = null;
    		try {
    			// Block and wait until a message is available
    			msg = owner.queue.take();
    		} catch (InterruptedException e) {
    			AckQueue.LOG.error("AckOrHashMgmtQueue.run() has been interrupted", e);
    			return;
    		}

    		try {
    			msg.send(out);
    			out.flush();
			} catch (Exception ex) {
				AckQueue.LOG.error("An error occurred during sending a screen-ack or a cache management-message", ex);
				break;
			}
    		
    		if (owner.stopped.get()) {
    			// The queue has been stopped
    			break;
    		}
    	}
    }
    
    private final AckQueue owner;
	final DataOutputStream out;
}
