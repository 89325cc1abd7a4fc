package com.torlelin.image.agent.android.adb.dump;

/**
 * One element of the instrumented app's UI tree, as its server sends it (read with Gson).
 */
public class AndroidUiElement {
	/**
	 * All values stay as the server's text, flags such as checked and focused included; nothing is
	 * parsed here.
	 */
	private String id, text, tag, hint, error, clazz, knownSuperClass, checked, focused, cd, scroll, textColor, backColor, time, date, value, maxValue, minValue;
	/**
	 * Only z starts at -1. Gson keeps that default when the field is absent, while x, y, w and h
	 * fall back to 0.
	 */
	private int x, y, w, h, z = -1;
	private boolean enabled, displayed, busy;
	/**
	 * Gson leaves this null when the element arrives without children.
	 */
	private AndroidUiElement[] children;

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getTag() {
		return tag;
	}

	public String getHint() {
		return hint;
	}

	public String getError() {
		return error;
	}

	public String getClazz() {
		return clazz;
	}

	public String getKnownSuperClass() {
		return knownSuperClass;
	}

	public String getChecked() {
		return checked;
	}

	public String getFocused() {
		return focused;
	}

	public String getCd() {
		return cd;
	}

	public String getScroll() {
		return scroll;
	}

	public String getTextColor() {
		return textColor;
	}

	public String getBackColor() {
		return backColor;
	}

	public String getTime() {
		return time;
	}

	public String getDate() {
		return date;
	}

	public String getValue() {
		return value;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public String getMinValue() {
		return minValue;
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

	public int getZ() {
		return z;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isDisplayed() {
		return displayed;
	}

	public boolean isBusy() {
		return busy;
	}

	public AndroidUiElement[] getChildren() {
		return children;
	}
}
