/*
 * Wraps an image piece's hash, width and height in one immutable triple, so keys with equal values
 * are equal and share a hash code for map lookup, and can be packed into bytes.
 */
package com.torlelin.device.ios;

import org.apache.commons.lang3.tuple.Triple;

/**
 *  Hash and dimensions of a piece of an image.
 */
class ChunkKey implements ByteEncodable {

	final Triple<Integer, Integer, Integer> components;
	
	ChunkKey(int hash, int width, int height) {
		components = Triple.of(hash, width, height);
	}
	
    @Override
	public int hashCode() {
    	return components.hashCode();
    }
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ChunkKey == false) return false;
		
		return components.equals(((ChunkKey) obj).components);
	}
	
	@Override
	public byte[] toBytes() {
		// Twelve bytes hold the three ints in order: hash at offset 0, width at 4, height at 8.
		byte[] bytes = new byte[3 * Integer.BYTES];
		
		ValeriaScreenshotSupplier.putInt(components.getLeft(), 0, bytes);
		ValeriaScreenshotSupplier.putInt(components.getMiddle(), 4, bytes);
		ValeriaScreenshotSupplier.putInt(components.getRight(), 8, bytes);
		
		return bytes;
	}

    @Override
    public String toString() {
        return components.toString("hash=%d [%dx%d]");
    }
}
