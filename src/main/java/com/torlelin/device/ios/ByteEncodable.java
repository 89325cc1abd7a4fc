package com.torlelin.device.ios;

/**
 * Something sent to the device's screen stream as its bytes.
 */
interface ByteEncodable {
	byte[] toBytes();
}
