/*
 * Requests one JPEG frame from the config server. It sends the get-jpeg type byte and the request
 * payload, decodes the reply with a fresh JpegScreenshot reader bound to the client, and publishes
 * the screenshot and its index through the caller's holders. Holding owner.quality keeps the
 * request and its reply from interleaving with the other exchangers that lock the same object.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Triple;

class JpegRequest implements MessageExchanger {
	final byte[]             jpegBytes;
	final MutableObject      resultHolder;
	final MutableLong		 sizeHolder;
	final MinicapClient owner;
	
	JpegRequest(MinicapClient outer, byte[] jpegBytes, MutableObject resultHolder, MutableLong sizeHolder) {
		this.owner = outer;
		this.jpegBytes = jpegBytes;
		this.resultHolder = resultHolder;
		this.sizeHolder = sizeHolder;
	}

	@Override
	@SneakyThrows
	public boolean exchange(DataOutputStream out, DataInputStream in, HeaderReader responseReader) {
		synchronized (owner.quality) {
			out.writeByte(MessageType.MSG_REQUEST_GET_JPEG.getType());
			out.write(jpegBytes.length);
			out.write(jpegBytes);
			out.flush();

			Triple<JpegScreenshot, Long, ErrorCode> buff = responseReader.readHeader(in, new JpegScreenshot().reader(owner));
							
			JpegScreenshot screenshot = buff.getLeft();
			if (screenshot == null) {
				// these statuses are accepted in place of a new frame
				if (ErrorCode.E_NOT_MODIFIED == buff.getRight()  || ErrorCode.E_NOT_YET_READY == buff.getRight()) 
					MinicapClient.log.traceLazy(() -> "Status " + buff.getRight() + " is acceptable instead of a jpeg");
				else { 
					MinicapClient.log.errorLazy(() -> "Request for a JPEG resulted in " + buff.getRight());
					return false;
				}
			}
				
			// In the accepted no-frame case resultHolder receives null, so callers must expect a
			// null screenshot alongside success.
			resultHolder.setValue(screenshot);
			// The reply's index is shifted by the session's indexOffset, which RestartStep raises
			// on each restart. A status reply has -1 as its middle value, so with offset 5 the
			// stored size is 4.
			sizeHolder.setValue(buff.getMiddle() + owner.session.indexOffset);
			return true;
		}
	}
}
