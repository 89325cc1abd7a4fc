/*
 * JPEG frames, decoded through the shared ImageIO path.
 */
package com.torlelin.device.ios;

class JpegDecompressor extends ImageDecompressor {

	@Override
	public CompressionMethod getMethod() {
		return CompressionMethod.JPEG;
	}
	
}
