package com.torlelin.device.android.instrumentation;

/**
 * An element that the instrumentation server found, as listed in a Result.
 */
public class ObjInfo {
	/**
	 * No setters: the values arrive with the Result's JSON line.
	 */
	private String id;
	private String text;
	private int x;
	private int y;
	private int w;
	private int h;
	private boolean selected;
	private boolean enabled;
	private boolean dispayed;

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isDispayed() {
		return dispayed;
	}
}
