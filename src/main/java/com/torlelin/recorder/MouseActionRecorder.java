/*
 * Recorder that ignores mouse events Swing sends to it directly. It records only events pushed
 * through the *Base methods, which DeviceActionListener calls with events taken from device
 * actions.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ScreenSurface;

import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

public class MouseActionRecorder extends MouseRecorder {

	static Logger log = Logger.getLogger(MouseActionRecorder.class);

	public MouseActionRecorder(RecordEventListener[] actionRecoder,
			ScreenRecorderThread recorderThread, String text, boolean isWeb, boolean isSwipeModel,
			com.torlelin.imagestudio.model.DeviceType deviceType, AbstractDevice device, boolean b,
			boolean snapshot, ScreenSurface screenSurface) {
		super(actionRecoder, recorderThread, text, isWeb, isSwipeModel, deviceType, device, b,
				snapshot, screenSurface);
	}

	/**
	 * Left empty so direct listener callbacks record nothing; mouseReleasedBase is the path into
	 * MouseRecorder's release handling.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
	}

	public void mouseReleasedBase(MouseEvent e) {
		super.mouseReleased(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	/**
	 * Like the other Base methods, this calls the inherited handler that the empty override above
	 * bypasses.
	 */
	public void mousePressedBase(MouseEvent e) {
		super.mousePressed(e);
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	public void onMouseMove(MouseEvent e) {
		// Mouse moves are not recorded.
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	public void mouseDraggedBase(MouseEvent e) {
		super.mouseDragged(e);
	}

}
