package com.torlelin.device.ios;

/**
 * One rectangle of a cached screen frame: where it goes, its cache uid, and where its image lies in
 * the frame's data (length 0: take it from the cache).
 */
public class CachedDrawInstruction {
	private int x;
	private int y;
	private int rectangleUid;
	private int rectangleOffset;
	/**
	 * 0 means no image bytes in this frame; the cached image under rectangleUid is drawn instead.
	 */
	private int rectangleLength;
	/**
	 * transient keeps the bytes out of the serialized form; they are set separately.
	 */
	private transient byte[] data;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getRectangleUid() {
		return rectangleUid;
	}

	public int getRectangleOffset() {
		return rectangleOffset;
	}

	public int getRectangleLength() {
		return rectangleLength;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
