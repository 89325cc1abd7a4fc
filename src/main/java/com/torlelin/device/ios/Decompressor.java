/*
 * Defines the contract for turning an encoded byte range into a ByteCursor or a BufferedImage,
 * plus two factories that pick the concrete subclass. fromName matches a wire string against each
 * CompressionMethod's text, ignoring case, and fromMethod switches on the enum. toString reports
 * the method's text, so a decoder prints as its encoding name.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.zip.DataFormatException;

import org.apache.log4j.Logger;

public abstract class Decompressor {
	private static final Logger log = Logger.getLogger(Decompressor.class);		
	public abstract CompressionMethod getMethod();
	/**
	 * Decodes len bytes starting at start into a ByteCursor; height and width matter only
	 * to decoders that size a buffer from them.
	 */
	public abstract ByteCursor decompress(byte[] arr, int start,
			int len, int height, int width) throws IOException, DataFormatException;

	public abstract BufferedImage decompressImage(byte[] buf, int offset, int length)
			throws IOException;
	
	public String toString() {
		return getMethod().toString();
	}
	

	/**
	 * Unknown text, such as "png", is logged and yields null rather than an exception, so callers
	 * must check the result; a null argument matches nothing and takes the same path.
	 */
	public static Decompressor fromName(String strMethod) {
		if (CompressionMethod.ZIP.toString().equalsIgnoreCase(strMethod)) {
			return new ZipDecompressor();
		} else if (CompressionMethod.NO_COMPRESSION.toString().equalsIgnoreCase(strMethod)) {
			return new FlatDecompressor();
		} else if (CompressionMethod.JPEG.toString().equalsIgnoreCase(strMethod)) {
			return new JpegDecompressor();
		} else if (CompressionMethod.JPEG_DONT_CACHE.toString().equalsIgnoreCase(strMethod)) {
			return new JpegDontCacheDecompressor();
		} else {
			log.error("Unsupported decompression method " + strMethod);	
			return null;			
		}
		
	}	
	
	/**
	 * Every constant has a case, so the throw is reached only for a constant without one; a null
	 * method makes the switch throw NullPointerException.
	 */
	public static Decompressor fromMethod(CompressionMethod method) {
		switch (method) {
		case NO_COMPRESSION:
			return new FlatDecompressor();
		case ZIP:
			return new ZipDecompressor();
		case JPEG:
			return new JpegDecompressor();
		case JPEG_DONT_CACHE:
			return new JpegDontCacheDecompressor();		
		}
		throw new IllegalArgumentException("Unsupported decommpression method "
				+ method);
	}
		
	
}
