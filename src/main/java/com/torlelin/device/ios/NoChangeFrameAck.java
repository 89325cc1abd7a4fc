/*
 * Ack queued when a response reports no image change. It writes the screen-ack code, the
 * retriever's current request id and the send time, 17 bytes in all.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;
import java.io.IOException;

class NoChangeFrameAck implements ScreenMessage {
	NoChangeFrameAck(ScreenFrameReader reader) {
		this.reader = reader;
	}
	
	@Override
	public void send(DataOutputStream out) throws IOException {
		// '=' screen-ack
		out.writeByte(61);
		out.writeLong(reader.retriever.requestId);
		out.writeLong(System.currentTimeMillis());
	}

	private final ScreenFrameReader reader;
}
