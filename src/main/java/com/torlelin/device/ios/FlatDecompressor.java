/*
 * Handles uncompressed frames: the payload is already raw, so decompress only positions a
 * ByteCursor at start and ignores len, height and width.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

import java.awt.image.BufferedImage;

class FlatDecompressor extends Decompressor  {

	
	@Override
	public ByteCursor decompress(byte[] arr, int start, int len,
			int height, int width) {
		return new ByteCursor(arr, start);
	}
	

	@Override
	public CompressionMethod getMethod() {
		return CompressionMethod.NO_COMPRESSION;
	}


	@Override
	public BufferedImage decompressImage(byte[] buf, int offset, int length) {
		// Raw frames have no image form, so this always throws.
		throw new InternalException(null, "Method decompressImage() is not implemented in class FlatDecompressor", InternalException.INTERNAL_ERROR);
	}
	
}
