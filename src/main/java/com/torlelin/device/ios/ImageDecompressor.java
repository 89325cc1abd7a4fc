/*
 * Shared base for image-coded frames: decompressImage reads the byte range through ImageIO, and
 * decompress turns the resulting image's raster into raw bytes.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

abstract class ImageDecompressor extends Decompressor {
	@Override
	public BufferedImage decompressImage(byte[] buf, int offset, int length)
			throws IOException {
		ByteArrayInputStream is = new ByteArrayInputStream(buf, offset, length);
		return ImageIO.read(is);
	}

	@Override
	public ByteCursor decompress(byte[] arr, int start, int len,
			int height, int width) throws IOException {
		BufferedImage image = decompressImage(arr, start, len);
		// getData copies the whole raster, and the cast needs a byte-backed image, so an
		// int-backed one throws ClassCastException; height and width go unused because the image
		// carries its own size.
		DataBuffer dataBuffer = image.getData().getDataBuffer();
		byte res[] = ((DataBufferByte) dataBuffer).getData();
		return new ByteCursor(res);
	}
}
