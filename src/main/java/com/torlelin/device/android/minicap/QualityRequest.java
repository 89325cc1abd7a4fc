/*
 * Changes the JPEG quality minicap uses. It sends the set-quality type byte and the quality as one
 * byte. Only when the server's status reply is valid does it record the new value in owner.quality
 * and in the screen template.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.LockUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class QualityRequest implements MessageExchanger {
	final MinicapClient owner;
	final int			quality;
	
	QualityRequest(MinicapClient outer, int quality) {
		this.owner = outer;
		this.quality = quality;
	}
	
	@Override
	public boolean exchange(DataOutputStream out, DataInputStream in, HeaderReader responseReader) throws IOException {
	    boolean success = false;
		// owner.quality serves as both the lock and the stored value, so sending, reading the
		// reply and updating form one step against the other exchangers that lock it.
		synchronized (owner.quality) {
			out.writeByte(MessageType.MSG_REQUEST_SET_QUALITY.getType());
			// writeByte keeps only the low eight bits of quality.
			out.writeByte(quality);
			out.flush();
	
			success = responseReader.isValid(in);
			if (success) {
				owner.quality.set(quality);
				// The template changes only while the screen write lock is held.
				LockUtils.runLocked(owner.screenLock.writeLock(), () -> owner.screenTemplate.setQuality(quality));
				MinicapClient.log.debugLazy(() -> "The quality of device#" + owner.deviceId + " has been successfully changed to " + quality);
			}
		}
		return success;	
	}
}
