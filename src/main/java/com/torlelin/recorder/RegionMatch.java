/*
 * Mutable record of a matched screen rectangle; the constructor sets rec and exact, and the other
 * fields start false, zero or null.
 */
package com.torlelin.recorder;

import java.awt.Rectangle;

class RegionMatch {
	public Rectangle rec = null;
	public boolean exact = false;
	public boolean partial = false;
	public String text = null;
	public int xOffset = 0;
	public String label = null;
	
	public RegionMatch(Rectangle rec, boolean exact) {
		this.rec = rec;
		this.exact = exact;
	} 
	
}
