/*
 * One recorded move of a held pointer. dispatch forwards its point and the relative flag to the
 * trace's onTouchMove, and returns false for a non-left button or any exception.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class MouseDragAction extends CoordinateAction {

	public MouseDragAction(Device dev, MouseEvent event, Point point) {
		super(dev, event, point);
		type = DeviceActionType.MouseDrag;
	}

	@Override
	public boolean dispatch(Device dev) {
		if (!SwingUtilities.isLeftMouseButton(getMouseEvent()))
			return false;
		Point point = getPoint();
		_log.trace("Mouse drag : " + point.x + ", " + point.y);
		try {
			return dev.getTrace().onTouchMove(point.x, point.y, relativeFlag);
		} catch (Exception e) {
			return false;
		}
	}

}
