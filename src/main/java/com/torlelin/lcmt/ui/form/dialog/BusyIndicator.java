package com.torlelin.lcmt.ui.form.dialog;

import com.torlelin.lcmt.formevents.FormEventListener;

/**
 * Provides a busy indicator display for a pending form operation.
 */
public abstract class BusyIndicator implements FormEventListener {
	/**
	 * Terminate the busy indication and close.
	 */
	public abstract void terminate();

}
