/*
 * Parses a header whose bytes 4 to 7 give a directory offset; at that offset a 2-byte entry count
 * is followed by 12-byte entries, each beginning with a 2-byte tag. The constructor reads the
 * dimensions at once and throws if either tag is missing. Pixel bytes are taken from offset 8, and
 * toBufferedImage wraps them in an 8-bit-per-channel RGBA image.
 */
package com.torlelin.image.agent;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.nio.ByteBuffer;

// Reads an uncompressed RGBA image whose header stores width and height as tags 256 and 257

class IcoImageReader {

	private byte[] data = null;
	private int directoryOffset = -1;
	private int imageCount = 0;
	private int width = -1;
	private int height = -1;
	private ByteBuffer buf = null;

	public IcoImageReader(byte[] data) {
		this.data = data;
		buf = ByteBuffer.wrap(data);
		// ByteBuffer defaults to big-endian, so all header values are read big-endian.
		buf.position(4);
		directoryOffset = buf.getInt();
		buf.position(directoryOffset);
		// getShort is signed, so a count above 32767 becomes negative; the loop then never runs
		// and readDimensions throws.
		imageCount = buf.getShort();
		readDimensions();
	}

	public void copyPixels(byte[] dest) {
		// Exact size required: a 10x5 image needs 200 bytes.
		if (dest == null || dest.length != width * height * 4)
			throw new RuntimeException("wrong data size");
		// Copies from offset 8 whatever directoryOffset is.
		System.arraycopy(data, 8, dest, 0, width * height * 4);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private void readDimensions() {
		boolean gotWidth = false;
		boolean gotHeight = false;
		for (int i = 0; i < imageCount; i++) {
			buf.position(entryOffset(i));
			short tag = buf.getShort();
			if (tag == 256) {
				// Skips 6 bytes past the 2-byte tag to read the value at entry offset 8. With
				// directoryOffset 100, entry 2 starts at 126 and its value is read at 134.
				buf.position(buf.position() + 6);
				width = buf.getShort();
				gotWidth = true;
			}
			if (tag == 257) {
				buf.position(buf.position() + 6);
				height = buf.getShort();
				gotHeight = true;
			}
			if (gotHeight && gotWidth)
				break;
		}
		if (!gotHeight || !gotWidth)
			throw new RuntimeException("Fail to init image width / height");
	}

	private int entryOffset(int i) {
		// The 2 skips the entry count; each entry is 12 bytes.
		return directoryOffset + 2 + 12 * i;
	}

	public BufferedImage toBufferedImage() {
		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		int[] nBits = { 8, 8, 8, 8 };
		int[] bandOffset = { 0, 1, 2, 3 };
		// Interleaved bytes with alpha, not premultiplied. Band offsets 0 to 3 order each pixel as
		// R, G, B, A, and each row spans 4 * width bytes.
		ColorModel cm = new ComponentColorModel(cs, nBits, true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		WritableRaster wr = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, getWidth(), getHeight(),
				4 * getWidth(), 4, bandOffset, null);
		BufferedImage img = new BufferedImage(cm, wr, false, null);
		// The raster's byte array backs the image, so copying into it fills the pixels.
		copyPixels(((DataBufferByte) img.getRaster().getDataBuffer()).getData());
		return img;
	}

}
