/*
 * Feeds device actions into a Recorder's shared gesture state and its status message.
 * saveScreenshot captures the screen first and only then registers this listener with the
 * DeviceActionManager singleton. getActionText calls waitForAction with the timeout and then
 * unregisters the listener. The two calls are therefore a pair, screenshot first. Between them,
 * doBeforeAction turns each swipe, click, button press or pinch on the recorder's own device into
 * a Segment, a point or a GestureSource on the gesture state, plus a readable message.
 */
package com.torlelin.device;

import com.torlelin.image.deviceactions.ActionListener2;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.actions.ActionTarget;
import com.torlelin.image.deviceactions.actions.AggregatedPinchAction;
import com.torlelin.image.deviceactions.actions.AgentHolder;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.DeviceActionType;
import com.torlelin.image.deviceactions.actions.MultiAtomicAction;
import com.torlelin.image.deviceactions.actions.SwipeAction;
import com.torlelin.image.agent.HardwareKey;

import java.awt.Point;
import java.io.File;

import org.apache.log4j.Logger;

public class ActionRecorder implements ActionListener2 {
	static Logger _log = Logger.getLogger(ActionRecorder.class);

	private Recorder controller = null;
	
	public ActionRecorder (Recorder controller) {
		this.controller = controller;
	}
	
	public boolean saveScreenshot(File f) {
		boolean result = controller.captureScreen(f);
		DeviceActionManager.INSTANCE.addListener(this);
		return result;
	}
	
	public String getActionText (long timeout) {
		String result = controller.waitForAction(timeout);
		DeviceActionManager.INSTANCE.removeListener(this);
		return result;
	}
	
	/**
	 * Stores a copy of the point, so later changes to the caller's Point do not move the recorded
	 * location. It also stamps the touch time in epoch milliseconds.
	 */
	synchronized public void setLastPoint (Point point) {
		controller.getGestureState().location = (Point)point.clone();
		controller.getGestureState().lastTouchTime = System.currentTimeMillis();
	}
	
	/**
	 * Keeps the caller's Point objects as given. endTime marks when the swipe was recorded.
	 */
	synchronized public void recordSegment (Point p1, Point p2) {
		controller.getGestureState().target = new Segment (p1, p2);
		controller.getGestureState().endTime = System.currentTimeMillis();
	}
	
	public synchronized void recordPinch(Point point, Point point2, boolean pinchIn) {
		controller.getGestureState().source = new GestureSource(point, point2, pinchIn);
		controller.getGestureState().endTime = System.currentTimeMillis();
	}
	
	@Override
	public void doBeforeAction(DeviceAction action) {
		// Identity comparison: an action is recorded only when it resolves to the very object held
		// by the recorder's device reference.
		if (controller.getDeviceRef().get() == action.resolveDevice())
			switch (action.getType()) {
				case MouseSwipe:
				{	
					Point s = ((SwipeAction)action).getStartPoint();
					Point e = ((SwipeAction)action).getEndPoint();
					recordSegment(s, e);
					// Example: a swipe from (10,20) to (30,40) shows "Swipe [10.0,20.0] ->
					// [30.0,40.0]", because "Mouse" is stripped from the type name.
					controller.setMessage(action.getType().name().replace("Mouse", "") + " " + new Segment(s, e));
					break;
				}
				case MouseClick:
				case MouseMultiClick:
				case LongMouseClick:
				{
					Point p = ((ActionTarget)action).getPoint();
					setLastPoint(p);
					// The "Mouse" stripping turns LongMouseClick into "LongClick". Coordinates
					// print as doubles, e.g. "Click [5.0,7.0]".
					controller.setMessage(action.getType().name().replace("Mouse", "") + " [" + p.getX() + "," + p.getY() + "]");
					break;
				}
				case ButtonClick:
				case LongButtonClick:
				case ButtonMultiClick:
				{
					HardwareKey key = ((AgentHolder)action).getAgent();
					controller.setMessage(action.getType().name() + " " + key);
					break;
				}
				case PinchOut:
				case PinchIn:{
					// Only MultiAtomicAction pinches are recorded. Any other pinch action reaches
					// break with no message and no gesture.
					if (action instanceof  MultiAtomicAction) {
						Point basePoint = ((ActionTarget) action).getPoint();
						controller.setMessage(action.getType().name() + " [" + basePoint.getX() +
								"," + basePoint.getY() + "]"+ ": " + ((AggregatedPinchAction) action).getRadius());
						// The second point lies radius below the base in y. For example, base
						// (100,200) with radius 50 gives (100,250). The flag is true only for
						// PinchIn.
						recordPinch(basePoint, new Point(basePoint.x, basePoint.y+((AggregatedPinchAction) action).getRadius()), (action.getType().equals(DeviceActionType.PinchIn)));
					}
					break;
				}
			}
		
	}

	@Override
	public void doAfterAction(DeviceAction action) {
	}

	@Override
	public void actionQueued(DeviceAction action) {
		// do nothing
	}
	
	public void pause (long timeout) {
		controller.pause(timeout);
	}
	
	public boolean isStopped() {
		return controller.isStopped();
	}

	public void abort() {
     	controller.abort();
	}
}
