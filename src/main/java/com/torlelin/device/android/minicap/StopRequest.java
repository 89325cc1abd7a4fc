/*
 * Tells minicap's config server to stop by sending the stop type byte, and succeeds only when the
 * status reply is valid. Unlike the other requests it does not lock owner.quality.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class StopRequest implements MessageExchanger {
	final MinicapClient owner;
	
	StopRequest(MinicapClient outer) {
		this.owner = outer;
	}
	
	@Override
	public boolean exchange(DataOutputStream out, DataInputStream in, HeaderReader responseReader) throws IOException {
		out.writeByte(MessageType.MSG_REQUEST_STOP.getType());
		out.flush();

		return responseReader.isValid(in);
	}
}
