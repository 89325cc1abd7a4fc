/*
 * Names the four frame encodings; each constant carries the lowercase text that toString returns
 * and Decompressor matches on.
 */
package com.torlelin.device.ios;

public enum CompressionMethod {
	NO_COMPRESSION("flat"), ZIP("zip"), JPEG("jpeg"), JPEG_DONT_CACHE("jpeg_dont_cache");
	
	private String name;
	
	private CompressionMethod(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
