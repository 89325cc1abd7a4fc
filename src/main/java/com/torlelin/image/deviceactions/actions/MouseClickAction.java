/*
 * Groups recorded mouse inputs into one click on the device, classed as a multi, long, plain or
 * right click. Point, bounds, element, web info and dump all come from the first input, which must
 * be both a CoordinateAction and an ActionTarget. performAction turns a left-button click into a
 * single device call with the press point, the total duration and a click count.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.recorder.locator.ElementLocator;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class MouseClickAction extends MultiAtomicAction implements ActionTarget {

	public MouseClickAction(ArrayList<InputAction> inputsList) {
		super(inputsList);
		if (SwingUtilities.isLeftMouseButton(((CoordinateAction) inputsList.get(0)).getMouseEvent()))
		{
			// With the left button, more than two inputs make a multi-click. Otherwise a span over
			// 700 ms makes a long click, e.g. down at 0 and up at 800.
			if (inputsList.size() > 2)
				type = DeviceActionType.MouseMultiClick;
			else if (getDuration() > 700)
				type = DeviceActionType.LongMouseClick;
			else 
				type = DeviceActionType.MouseClick;
		}
		else
			type = DeviceActionType.MouseRightClick;

	}

	@Override
	public String toString()
	{
		return super.toString() + "\tClick coordinates = " + getPoint().toString() + "\n\tClick duration = " + getDuration() + "\n";
	}
	
	@Override
	public ElementLocator getElement() {
		return ((ActionTarget)atomicActionList.get(0)).getElement();
	}

	@Override
	public String getIdentification() {
		return ((ActionTarget)atomicActionList.get(0)).getIdentification();
	}

	@Override
	public Rectangle getBounds() {
		return ((ActionTarget)atomicActionList.get(0)).getBounds();
	}

	@Override
	public DumpNode getDump() {
		return ((ActionTarget)atomicActionList.get(0)).getDump();
	}
	
	@Override
	public Point getPoint() {
		return ((ActionTarget)atomicActionList.get(0)).getPoint();
	}
	
	@Override
	public DumpWebElement getWebElementInfo() {
		return ((ActionTarget)atomicActionList.get(0)).getWebElementInfo();
	}
	
	@Override
	public boolean performAction() {
		switch (getType())
		{ 
		case MouseClick:  
		case MouseMultiClick:
		case LongMouseClick:
			// The click count is half the input count, e.g. six inputs give three clicks. The
			// duration is the whole group's span, cast to int.
			clickOnDevice(resolveDevice(), getPoint().x, getPoint().y,(int)this.getDuration(),getAtomicActions().size() / 2);
			break;
		case MouseRightClick:
			break;
		default:
			return false;			
		}
		return true;
	}

	private boolean clickOnDevice(Device dev, int xReference, int yReference,
			int duration, int repeatCount) {
		// Sends repeatCount clicks (at least one) as the click count, each with the recorded duration.
		dev.performSwipe(null, -1, xReference, yReference, Math.max(1, repeatCount),false, duration);
		return true;
	}

}
