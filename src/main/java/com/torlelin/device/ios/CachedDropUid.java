/*
 * Mutable holder for one int, readable through both getUID and getU.
 */
package com.torlelin.device.ios;

public class CachedDropUid {
	private int u;

	public int getUID() {
		return u;
	}

	public int getU() {
		return u;
	}

	public void setU(int u) {
		this.u = u;
	}
}
