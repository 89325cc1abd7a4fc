/*
 * Translates one AWT input event for a device into a typed atomic action and submits it to
 * DeviceActionManager.INSTANCE. The constructor only classifies the event into a DeviceActionType.
 * setPoint must be called before execute for every mouse, pinch and scroll type, because execute
 * refuses those without a location. execute builds the matching action, refuses an event this
 * builder has already submitted, and attaches the target screen provider. It returns the new
 * action's ID, or -1 on any refusal or error.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.device.Device;
import com.torlelin.image.ScreenProvider;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.deviceactions.actions.ButtonDownAction;
import com.torlelin.image.deviceactions.actions.ButtonUpAction;
import com.torlelin.image.deviceactions.actions.DeviceActionType;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.KeyAction;
import com.torlelin.image.deviceactions.actions.MaskUpAction;
import com.torlelin.image.deviceactions.actions.MouseDownAction;
import com.torlelin.image.deviceactions.actions.MouseDragAction;
import com.torlelin.image.deviceactions.actions.MouseMoveAction;
import com.torlelin.image.deviceactions.actions.MouseUpAction;
import com.torlelin.image.deviceactions.actions.NoOpInputAction;
import com.torlelin.image.deviceactions.actions.NoOpPointAction;
import com.torlelin.image.deviceactions.actions.PinchInAction;
import com.torlelin.image.deviceactions.actions.PinchOutAction;
import com.torlelin.imagestudio.input.events.HardwareKeyEvent;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class InputActionBuilder {

	private Logger _log = Logger.getLogger(InputActionBuilder.class);

	/**
	 * Stays Unknown for events the constructor does not classify; execute then builds nothing and
	 * returns -1.
	 */
	private DeviceActionType actionType = DeviceActionType.Unknown;
	private Point point = null;
	private Device device = null;

	private HardwareKey button = null;

	private InputEvent event = null;

	/**
	 * Screen provider attached to the action; the two-argument constructor uses the device itself.
	 */
	private final ScreenProvider target;
	/**
	 * Hash codes of events already submitted by this builder; because the builder holds one event,
	 * only the first execute call can submit.
	 */
	private Map<Integer, Boolean> handledEvents = new ConcurrentHashMap<>();

	public InputActionBuilder(Device device, InputEvent event) {
		this(device, event, device);
	}

	public InputActionBuilder(Device device, InputEvent event, ScreenProvider target) {
		this.device = device;
		this.target = target;
		this.event = event;
		// Tested first, so an event that is also a MouseEvent is classified as a hardware button
		// press or release; any other event ID leaves the type Unknown.
		if (event instanceof HardwareKeyEvent) {
			this.button = ((HardwareKeyEvent) event).hardwareKey;
			if (event.getID() == MouseEvent.MOUSE_PRESSED) {
				this.actionType = DeviceActionType.ButtonDown;
			} else if (event.getID() == MouseEvent.MOUSE_RELEASED) {
				this.actionType = DeviceActionType.ButtonUp;
			}
		} else if (event instanceof MouseEvent) {
			if (event.getID() == MouseEvent.MOUSE_PRESSED) {
				this.actionType = DeviceActionType.MouseDown;
			} else if (event.getID() == MouseEvent.MOUSE_RELEASED) {
				this.actionType = DeviceActionType.MouseUp;
			} else if (event.getID() == MouseEvent.MOUSE_DRAGGED) {
				this.actionType = DeviceActionType.MouseDrag;
			} else if (event.getID() == MouseEvent.MOUSE_MOVED) {
				this.actionType = DeviceActionType.MouseMove;
			} else if (event.getID() == MouseEvent.MOUSE_WHEEL) { // scroll callback
				MouseWheelEvent we = (MouseWheelEvent) event;
				// Ctrl plus the wheel emulates pinching: a rotation below zero gives PinchOut, and
				// zero or above gives PinchIn; without Ctrl the same sign split gives ScrollUp or
				// ScrollDown.
				if (event.isControlDown()) {
					// pinch events from scroll wheel + ctrl key combination
					if (we.getWheelRotation() < 0) {
						this.actionType = DeviceActionType.PinchOut;
					} else {
						this.actionType = DeviceActionType.PinchIn;
					}
				} else {
					if (we.getWheelRotation() < 0) {
						this.actionType = DeviceActionType.ScrollUp;
					} else {
						this.actionType = DeviceActionType.ScrollDown;
					}
				}
			}
		} else if (event instanceof KeyEvent) {
			// Typed events carrying a printable character, or backspace, become text input.
			if (event.getID() == KeyEvent.KEY_TYPED
					&& (Character.getType(((KeyEvent) event).getKeyChar()) != Character.UNASSIGNED && Character.getType(((KeyEvent) event).getKeyChar()) != Character.CONTROL
							|| ((KeyEvent) event).getKeyChar() == '\b')) {
				this.actionType = DeviceActionType.KeyType;
			} else if (event.getID() == KeyEvent.KEY_PRESSED
					&& (Character.getType(((KeyEvent) event).getKeyChar()) == Character.UNASSIGNED || Character.getType(((KeyEvent) event).getKeyChar()) == Character.CONTROL)
					&& ((KeyEvent) event).getKeyCode() != KeyEvent.VK_BACK_SPACE && ((KeyEvent) event).getKeyCode() != KeyEvent.VK_CONTROL) {
				// Reached for a key press whose char is unassigned or a control char, except
				// Backspace and Ctrl; for example, an arrow press carries KeyEvent.CHAR_UNDEFINED,
				// which is unassigned, so it becomes ActionKey, which
				// DeviceActionAggregator.addAction drops.
				this.actionType = DeviceActionType.ActionKey;
			} else if (event.getID() == KeyEvent.KEY_RELEASED && ((KeyEvent) event).getKeyCode() == KeyEvent.VK_CONTROL) {
				// Releasing Ctrl yields a MaskUpAction, which the aggregator's timer flushes
				// without waiting when it ends the coordinate group.
				this.actionType = DeviceActionType.MaskUp;
			}
		}

		if (this.actionType == DeviceActionType.Unknown) {
		}
	}

	/**
	 * Returns this so calls can be chained, for example new InputActionBuilder(device,
	 * event).setPoint(p).execute().
	 */
	public InputActionBuilder setPoint(Point point) {
		this.point = point;
		return this;
	}

	public long execute() {
		InputAction theAction = null;
		try {

			switch (this.actionType) {
			case ButtonDown:
				// The button is set only from a HardwareKeyEvent in the constructor, which is also
				// the only source of ButtonDown and ButtonUp.
				if (this.button == null)
					throw new UnsupportedOperationException("Please call setButton() to supply button String before calling BuildAndExecute()");
				theAction = new ButtonDownAction(this.device, this.button, this.event);
				break;
			case ButtonUp:
				if (this.button == null)
					throw new UnsupportedOperationException("Please call setButton() to supply button String before calling BuildAndExecute()");
				theAction = new ButtonUpAction(this.device, this.button, this.event);
				break;
			case KeyType:
			// Both key kinds become a KeyAction; the wrapped event tells them apart.
			case ActionKey:
				theAction = new KeyAction(this.device, this.event);
				break;
			case MouseDown:
				// A missing location throws here; the catch below logs it and execute returns -1.
				if (this.point == null)
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				theAction = new MouseDownAction(this.device, (MouseEvent) this.event, this.point);
				break;
			case MouseDrag:
				if (this.point == null)
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				theAction = new MouseDragAction(this.device, (MouseEvent) this.event, this.point);
				break;
			case MouseMove:
				if (this.point == null)
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				theAction = new MouseMoveAction(this.device, (MouseEvent) this.event, this.point);
				break;
			case MouseUp:
				if (this.point == null)
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				theAction = new MouseUpAction(this.device, (MouseEvent) this.event, this.point);
				break;
			case PinchIn:
				if (this.point == null)
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				theAction = new PinchInAction(this.device, this.event, this.point);
				break;
			case PinchOut:
				if (this.point == null)
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				theAction = new PinchOutAction(this.device, this.event, this.point);
				break;
			// Wheel scrolling builds no-op actions: ScrollUp a NoOpInputAction and ScrollDown a
			// NoOpPointAction.
			case ScrollUp:
				if (this.point == null)
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				theAction = new NoOpInputAction(this.device, this.event, this.point);
				break;
			case ScrollDown:
				if (this.point == null)
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				theAction = new NoOpPointAction(this.device, this.event, this.point);
				break;
			case MaskUp :
				// MaskUp needs no location, so point can be null here.
				theAction = new MaskUpAction(this.device, this.event, this.point);
				break;
			default:
				break;
			}

			// each event is submitted only once
			if ((event != null)) {
				// The duplicate check comes after construction, so an action is built even when it
				// is then discarded; the event is also marked when no action was built.
				if (isHandled(event.hashCode())) {
					return -1;
				} else {
					markHandled(event.hashCode());
				}
			}

			// Unknown types reach here with no action and return -1.
			if (theAction == null) {
				return -1;
			}
			// The target is attached before submission, so the action already carries it when the
			// manager receives it.
			theAction.setDeviceRef(target);
			DeviceActionManager.INSTANCE.submitAction(theAction);
			return theAction.getID();
		} catch (Exception e) {
			// Any failure, including the missing-point errors above, is logged and reported as -1
			// rather than thrown.
			_log.error("", e);
			return -1;
		}
	}

	private boolean isHandled(int hash) {
		// An unseen hash yields false; marked hashes are stored as true and never removed.
		if (handledEvents.containsKey(hash)) {
			return handledEvents.get(hash);
		}
		return false;
	}

	private void markHandled(int hash) {
		handledEvents.put(hash, true);
	}

}
