/*
 * Fetches the device banner from minicap's config server. It writes the get-banner type byte,
 * decodes the reply through the supplied HeaderReader with MinicapClient::readFrame as the value
 * reader, and puts the raw buffer bytes into the shared holder.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Triple;

class BannerRequest implements MessageExchanger {
	final MinicapClient owner;
	final MutableObject        bannerHolder;
	
	BannerRequest(MinicapClient outer, MutableObject bannerHolder) {
		this.owner = outer;
		this.bannerHolder = bannerHolder;
	}
	
	@Override
	@SneakyThrows
	public boolean exchange(DataOutputStream out, DataInputStream in, HeaderReader responseReader) {
		synchronized (owner.quality) {
			out.writeByte(MessageType.MSG_REQUEST_GET_BANNER.getType());
			out.flush();

			Triple<JpegScreenshot, Long, ErrorCode> buff = responseReader.readHeader(in, MinicapClient::readFrame);

			byte[] bannerBytes = buff.getLeft() == null ? null : buff.getLeft().getBuffer();
			// A status reply or a failed read leaves no screenshot, so false is returned and
			// ConfigServerConnection.sendTask then disconnects.
			if (bannerBytes == null)
				return false;

			bannerHolder.setValue(bannerBytes);
			MinicapClient.log.debugLazy(() -> "A banner from device#" + owner.deviceId + " has just been received");
			return true;
		}
	}
}
