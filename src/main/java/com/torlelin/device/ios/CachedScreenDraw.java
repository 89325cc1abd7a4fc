package com.torlelin.device.ios;

/**
 * One frame of the cached (sliced) remote screen as its JSON metadata describes it: the frame
 * size, the rectangles to draw and the cached rectangles to drop.
 */
public class CachedScreenDraw {
	private int w;
	private int h;
	/**
	 * Empty arrays rather than null by default, so a frame whose JSON lacks instructions or drops
	 * loops over nothing.
	 */
	private CachedDrawInstruction[] instractions = new CachedDrawInstruction[0];
	private CachedDropUid[] drop_uids = new CachedDropUid[0];

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public CachedDrawInstruction[] getInstractions() {
		return instractions;
	}

	public CachedDropUid[] getDrop_uids() {
		return drop_uids;
	}
}
