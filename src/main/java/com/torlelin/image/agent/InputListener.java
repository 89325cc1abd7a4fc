/*
 * Touch and key callbacks, each returning a boolean; touch events pass x and y coordinates.
 */
package com.torlelin.image.agent;

import java.awt.event.KeyEvent;

public interface InputListener {
	public boolean onTouchDown(int x, int y, boolean onCapture);
	public boolean onTouchUp(int x, int y, boolean onCapture);
	public boolean onTouchMove(int x, int y, boolean onScreen);
	public boolean onKeyPress(HardwareKey key);
	public boolean onKeyRelease(HardwareKey key);
	public boolean onKeyEvent(KeyEvent event);
}
