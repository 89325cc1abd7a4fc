/*
 * Base input handler whose callbacks only record the current time as the last activity and return
 * false, leaving subclasses to override the events they handle. describeKey and getScreenshot
 * return null here.
 */
package com.torlelin.image.agent;

import com.torlelin.device.screen.Frame2;

import java.awt.event.KeyEvent;
import java.util.Date;

public abstract class InputHandler implements InputListener{
	private java.util.Date lastActivity = null;

	@Override
	public boolean onTouchDown(int x, int y, boolean onCapture) {
		markActivity();
		return false;
	}

	@Override
	public boolean onTouchUp(int x, int y, boolean onCapture) {
		markActivity();
		return false;
	}

	@Override
	public boolean onTouchMove(int x, int y, boolean onScreen) {
		markActivity();
		return false;
	}

	@Override
	public boolean onKeyPress(HardwareKey key) {
		markActivity();
		return false;
	}

	@Override
	public boolean onKeyRelease(HardwareKey key) {
		markActivity();
		return false;
	}
	
	public String describeKey(KeyEvent ke) {
		markActivity();
		return null;
	}

	@Override
	public boolean onKeyEvent(KeyEvent ke) {
		markActivity();
		return false;
	}

	public Frame2 getScreenshot(boolean hideScreenshotMessage) {
		return null;
	}

	public java.util.Date getLastActivity() {
		return lastActivity;
	}
	
	public void setLastActivity(java.util.Date date) {
		lastActivity = date;
	}
	
	/**
	 * Subclass overrides that do not call super leave the last activity unchanged unless they call
	 * this method themselves.
	 */
	protected void markActivity() {
		setLastActivity(new Date());
	}

}
