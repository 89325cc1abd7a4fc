package com.torlelin.device.ios;

import java.io.DataOutputStream;

class NoOpScreenMessage implements ScreenMessage {
	NoOpScreenMessage(AckMessageManager owner) {
		this.owner = owner;
	}
	
	@Override
	public void send(DataOutputStream out) {
		// Do nothing
	}

	final AckMessageManager owner;
}
