/*
 * Converts mouse gestures on the screen panel into touch, swipe and movement commands. Press
 * stores the start point in device coordinates and release sends either a swipe or a touch
 * sequence; the wheel sends vertical movement. Press and release are ignored in landscape, and
 * every event is ignored without a session.
 */
package com.torlelin.image.agent.blackberry;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

class ScreenMouseListener extends MouseAdapter
{
	/**
	 * Starts true and is set true again by any drag; it is cleared after each swipe, so the next
	 * release without a drag sends a touch instead.
	 */
	boolean swipeMode = true;
	Point startPoint = null;
	final BlackberryScreenFrame frame;

	ScreenMouseListener(BlackberryScreenFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (frame.session == null) {
			return;
		}
		try {
			swipeMode = true;
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
	}

	@Override
	public void mousePressed(MouseEvent event)
	{
		if (frame.screenPanel.isLandscape())
			return;
		if (frame.session == null) {
			return;
		}
		startPoint = frame.screenPanel.toDevicePoint(event.getPoint());
	}

	@Override
	public void mouseReleased(MouseEvent event)
	{
		if (frame.screenPanel.isLandscape())
			return;
		if (frame.session == null) {
			return;
		}

		try {
			Point endPoint = frame.screenPanel.toDevicePoint(event.getPoint());
			// The swipe runs from the press point to the release point.
			if (swipeMode) {
				
				swipeMode = false;
				frame.session.getConnection().sendSwipe(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
			}
			else {

				// Touch sequence: fingerDown and click at the press point, then unclick and
				// fingerUp at the release point.
				try
				{
					frame.session.getConnection().sendTouch("fingerDown", startPoint.x, startPoint.y);
					frame.session.getConnection().sendTouch("click", startPoint.x, startPoint.y);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
				
				System.out.println(""+endPoint);
				frame.session.getConnection().sendTouch("unclick", endPoint.x, endPoint.y);
				frame.session.getConnection().sendTouch("fingerUp", endPoint.x, endPoint.y);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The recorder gets Down for positive rotation and Up for negative, and the device gets the
	 * rotation as vertical movement: rotation -2 records Up and sends movement (0, -2).
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		if (frame.session == null) {
			return;
		}
		int flags = frame.session.getConnection().getModifierFlags(e);

		if (frame.getKeyRecorder() != null) {
			int keyCode = KeyEvent.VK_DOWN;
			if (e.getWheelRotation() < 0) {
				keyCode = KeyEvent.VK_UP;
			}
			frame.getKeyRecorder().recordKey(keyCode, new String(new char[] {}));
		}
		frame.session.getConnection().sendMovement(0, e.getWheelRotation(), flags);
	}
}
