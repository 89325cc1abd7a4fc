/*
 * Copies device actions into the screen's MouseActionRecorder just before each action runs, so
 * actions driven through DeviceActionManager get recorded too. Left-button presses, releases and
 * drags, hardware button releases, right clicks and pinches are passed on as the Swing events the
 * recorder expects. Other action types, and devices outside the four listed mobile types, are
 * ignored.
 */
package com.torlelin.recorder;

import com.torlelin.device.DeviceType;
import com.torlelin.image.deviceactions.ActionListener2;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.actions.AgentHolder;
import com.torlelin.image.deviceactions.actions.CoordinateAction;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.DeviceActionType;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.MouseClickAction;
import com.torlelin.image.deviceactions.actions.MouseDownAction;
import com.torlelin.image.deviceactions.actions.MouseDragAction;
import com.torlelin.image.deviceactions.actions.MouseMoveAction;
import com.torlelin.image.deviceactions.actions.MouseUpAction;
import com.torlelin.image.deviceactions.actions.PinchInAction;
import com.torlelin.image.deviceactions.actions.PinchOutAction;

import imagestudio.panels.ScreenPanel;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

public class DeviceActionListener implements ActionListener2 {

	/**
	 * Created when the class loads; since the constructor registers itself, loading the class is
	 * enough to start listening.
	 */
	private static DeviceActionListener instance = new DeviceActionListener();

	public static DeviceActionListener getInstance() {
		return instance;
	}

	/**
	 * Each instance, not only the shared one, registers itself with the manager and receives every
	 * action.
	 */
	public DeviceActionListener() {
		DeviceActionManager.INSTANCE.addListener(this);
	}

	@Override
	public void doBeforeAction(DeviceAction deviceAction) {
		if (deviceAction.resolveDevice().getDeviceType() == DeviceType.ANDROID
				|| deviceAction.resolveDevice().getDeviceType() == DeviceType.IOS_APP
				|| deviceAction.resolveDevice().getDeviceType() == DeviceType.IOS
				|| deviceAction.resolveDevice().getDeviceType() == DeviceType.WP8) {
			// The recorder is looked up for each action; if the screen state is not a ScreenPanel,
			// the lookup throws, or the panel has no recorder, the action is skipped.
			MouseActionRecorder recorder;
			try {
				recorder = (MouseActionRecorder) ((ScreenPanel) deviceAction
						.resolveDevice().getScreenState()).getRecorder();
				if (recorder == null) {
					return;
				}
			} catch (Exception e) {
				return;
			}
			DeviceActionType actionType = deviceAction.getType();
			// Pointer actions are forwarded only for the left button, checked on the action's own
			// MouseEvent; move events reach onMouseMove, which records nothing in
			// MouseActionRecorder.
			if (actionType.equals(DeviceActionType.MouseDown)
					&& SwingUtilities
							.isLeftMouseButton((MouseEvent) ((CoordinateAction) deviceAction)
									.getEvent())) {
				recorder.mousePressedBase((MouseEvent) ((MouseDownAction) deviceAction)
						.getEvent());
			} else if (actionType.equals(DeviceActionType.MouseUp)
					&& SwingUtilities
							.isLeftMouseButton((MouseEvent) ((CoordinateAction) deviceAction)
									.getEvent())) {
				recorder.mouseReleasedBase((MouseEvent) ((MouseUpAction) deviceAction)
						.getEvent());

			} else if (actionType.equals(DeviceActionType.MouseDrag)
					&& SwingUtilities
							.isLeftMouseButton((MouseEvent) ((CoordinateAction) deviceAction)
									.getEvent())) {
				recorder.mouseDraggedBase((MouseEvent) ((MouseDragAction) deviceAction)
						.getEvent());
			} else if (actionType.equals(DeviceActionType.MouseMove)
					&& SwingUtilities
							.isLeftMouseButton((MouseEvent) ((CoordinateAction) deviceAction)
									.getEvent())) {
				recorder.onMouseMove((MouseEvent) ((MouseMoveAction) deviceAction)
						.getEvent());

			} else if (actionType.equals(DeviceActionType.ButtonUp)) {
				String name = ((AgentHolder) deviceAction).getAgent()
						.getDefaultValue();
				int key = getKey(name);
				if (key == 0) {
					recorder.recordKey(-1, ((AgentHolder) deviceAction)
							.getAgent().getKeyCommand());
				} else {
					recorder.recordKey(key, null);
				}
			} else if (actionType.equals(DeviceActionType.MouseRightClick)) {
				recorder.mousePressedBase((MouseEvent) ((MouseClickAction) deviceAction)
						.getAtomicActions().get(0).getEvent());
				recorder.mouseReleasedBase((MouseEvent) ((MouseClickAction) deviceAction)
						.getAtomicActions().get(1).getEvent());
			} else if (actionType.equals(DeviceActionType.PinchOut)) {
				recorder.mouseWheelMoved((MouseWheelEvent) ((PinchOutAction) deviceAction)
						.getEvent());
			} else if (actionType.equals(DeviceActionType.PinchIn)) {
				recorder.mouseWheelMoved((MouseWheelEvent) ((PinchInAction) deviceAction)
						.getEvent());
			}
		}
	}

	/**
	 * Returns 0 for null or unknown names, which doBeforeAction treats as no key code.
	 */
	private int getKey(String name) {
		if (name == null) {
			return 0;
		}
		if (name.equals("KEYCODE_HOME") || name.equals("home")) {
			return KeyEvent.VK_HOME;
		}
		if (name.equals("KEYCODE_BACK")) {
			return KeyEvent.VK_ESCAPE;
		}
		if (name.equals("KEYCODE_MENU")) {
			return KeyEvent.VK_F2;
		}
		if (name.equals("KEYCODE_SEARCH")) {
			return KeyEvent.VK_F5;
		}
		return 0;
	}

	/**
	 * Recording happens only in doBeforeAction; completed and queued actions are ignored.
	 */
	@Override
	public void doAfterAction(DeviceAction deviceAction) {
	}

	@Override
	public void actionQueued(DeviceAction deviceAction) {
	}

}
