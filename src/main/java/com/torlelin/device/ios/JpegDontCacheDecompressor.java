/*
 * JPEG frames tagged not to be cached, decoded like JPEG.
 */
package com.torlelin.device.ios;

class JpegDontCacheDecompressor extends ImageDecompressor {

	@Override
	public CompressionMethod getMethod() {
		return CompressionMethod.JPEG_DONT_CACHE;
	}
}
