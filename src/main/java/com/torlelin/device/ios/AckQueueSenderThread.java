/*
 * Drains an AckMessageQueue on its own thread: each message taken from the owner's queue is
 * written to the stream and flushed at once. The loop ends on interruption, on a failed send, or
 * after any message once the owner is stopped; stop() enqueues an empty message so that a blocked
 * take returns.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;

class AckQueueSenderThread extends Thread {

	AckQueueSenderThread(AckMessageQueue owner, String name, DataOutputStream out) {
		super(name);
		this.owner = owner;
		this.stream = out;
	}
	
    public void run() {
    	for (;;) {
    		QueuedMessage msg;
    		try {
    			// Block and wait until a message is available
    			msg = owner.queue.take();
    		} catch (InterruptedException e) {
    			AckMessageQueue._log.error("AckOrHashMgmtQueue2.run() has been interrupted", e);
    			return;
    		}

    		try {
    			msg.send(stream);
    			stream.flush();
			} catch (Exception ex) {
				if (!owner.stopped.get()) {
					AckMessageQueue._log.error("An error occurred during sending a screen-ack or a cache management-message", ex);
				}
				break;
			}
    		
    		if (owner.stopped.get()) {
    			// The queue has been stopped
    			break;
    		}
    	}
    }
    
    private final AckMessageQueue owner;
	final DataOutputStream stream;
}
