/*
 * Inflates zlib-wrapped deflate frames into a buffer of width * height bytes and returns it as a
 * ByteCursor; zip frames have no image form.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

class ZipDecompressor extends Decompressor {
	@Override
	public ByteCursor decompress(byte[] arr, int start, int len,
			int height, int width) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(arr, start, len);
		ByteArrayOutputStream bos = null;
		// The output size is known in advance: width 4 and height 2 give an 8-byte buffer, and one
		// inflate call that fills all 8 returns it without copying.
		byte[] temp = new byte[width * height];
		try {
			while (!inflater.finished()) {
				int bytesInflated = inflater.inflate(temp);
				// No output while the inflater still wants input means the compressed data ended
				// early.
				if (bytesInflated == 0 && inflater.needsInput()) {
					throw new DataFormatException("Incomplete compressed data");
				}
				if (bytesInflated == temp.length) {
					return new ByteCursor(temp);
				}
				// Partial output goes into bos, which is created only on the first short read.
				if (bos == null) {
					bos = new ByteArrayOutputStream();
				}
				bos.write(temp, 0, bytesInflated);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				if (bos != null)
					bos.close();
			} catch (Exception ex) {
			}
		}
		byte[] res = bos.toByteArray();
		// Checked only when assertions are enabled: the total should equal width * height.
		assert res.length == temp.length;
		return new ByteCursor(res);
	}

	@Override
	public CompressionMethod getMethod() {
		return CompressionMethod.ZIP;
	}
	
	@Override
	public BufferedImage decompressImage(byte[] buf, int offset, int length) {
		// Always throws, since zip frames have no image form.
		throw new InternalException(null, "Method decompressImage() is not implemented in class Unzipper", InternalException.INTERNAL_ERROR);		
	}
}
