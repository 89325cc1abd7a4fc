/*
 * Asks the config server for the minicap process id. It sends the get-pid type byte, reads the
 * reply with MinicapClient::readTimedFrame and stores the reply's middle value, narrowed to int,
 * in pidHolder.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Triple;

class PidRequest implements MessageExchanger {
	final MinicapClient owner;
	final MutableInt			pidHolder;

	PidRequest(MinicapClient outer, MutableInt pidHolder) {
		this.owner = outer;
		this.pidHolder = pidHolder;
	}
		
	@Override
	@SneakyThrows
	public boolean exchange(DataOutputStream out, DataInputStream in, HeaderReader responseReader) {
		synchronized (owner.quality) {
			out.writeByte(MessageType.MSG_REQUEST_GET_PID.getType());
			out.flush();

		    Triple<JpegScreenshot, Long, ErrorCode> buff = responseReader.readHeader(in, MinicapClient::readTimedFrame);
			// For a status reply or a failed read the middle value is -1, so pidHolder receives -1
			// while the exchange still returns true.
			pidHolder.setValue(buff.getMiddle().intValue());
		}
		return true;
	}
}
