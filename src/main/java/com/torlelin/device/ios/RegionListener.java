package com.torlelin.device.ios;

/**
 * Told when the cached content of a screen region changed.
 */
interface RegionListener {
	/**
	 * Called with the encoded content of the changed region.
	 */
	void handle(ByteEncodable encodable);
}
