/*
 * Message that writes nothing; AckSenderThread still flushes after it and then checks the stopped
 * flag.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;

class NoOpScreenMessage implements ScreenMessage {
	NoOpScreenMessage(AckQueue owner) {
		this.owner = owner;
	}
	
	@Override
	public void send(DataOutputStream out) {
		// Do nothing
	}

	final AckQueue owner;
}
