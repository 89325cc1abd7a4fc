/*
 * Gson-mapped description of one on-screen field, with child fields nested in SubElements.
 */
package com.torlelin.image.agent.bb.uinative;

import com.google.gson.annotations.SerializedName;

import java.awt.Point;

public class BBField {
	
	@SerializedName("class")
	public String clazz = null;
	public BBOrigin origin;
	public BBSize size = null;
	public String label;
	public BBField[] SubElements;
	public String text;
	public String[] options;
	public int index = -1;

	public int verticalScroll = 0;
	public int horizontalScroll = 0;
	
	public boolean isChecked = false;
	
	/**
	 * Returns the origin shifted back by the scroll offsets, or null when there is no origin; e.g.
	 * origin (100,300) with verticalScroll 50 gives (100,250).
	 */
	public Point getScreenOrigin() {
		if(origin == null) {
			return null;
		}
		
		int x = this.origin.x - horizontalScroll; 
		int y = this.origin.y - verticalScroll;
		return new Point(x,y); 
	}

	public void poplateScroll(int horizontal, int vertical) {
	}
}
