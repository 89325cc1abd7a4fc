/*
 * Collects one device's atomic input actions into groups keyed by action class, and turns each
 * finished group into an aggregated action through AggregatedActionBuilder. A group is finished
 * when an action of another class arrives, because addAction flushes the other groups first. It is
 * also finished when a background thread, polling every 20 ms, finds the group's last action idle
 * past the timeout stored for its class. Both paths run while holding this object's monitor, so
 * the group lists are only changed under that lock.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.actions.AgentInputAction;
import com.torlelin.image.deviceactions.actions.ButtonUpAction;
import com.torlelin.image.deviceactions.actions.CoordinateAction;
import com.torlelin.image.deviceactions.actions.DeviceActionType;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.KeyAction;
import com.torlelin.image.deviceactions.actions.MaskUpAction;
import com.torlelin.image.deviceactions.actions.MouseMoveAction;
import com.torlelin.image.deviceactions.actions.MouseUpAction;
import com.torlelin.image.deviceactions.actions.PinchAction;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DeviceActionAggregator {
	private static Logger log = Logger
			.getLogger(DeviceActionAggregator.class.getName());

	// time to live is the number of milliseconds during which a rapid sequence
	// of actions is permitted before concluding that the sequence is complete
	HashMap<Class<? extends InputAction>, ArrayList<? extends InputAction>> actionsByType;
	/**
	 * Per-class idle timeouts in milliseconds, read by the timer's flush checks; the group lists
	 * in actionsByType are read by addAction and the timer, and are emptied by flushType.
	 */
	HashMap<Class<? extends InputAction>, Integer> timeoutsByType;

	public DeviceActionAggregator() {
		// The thread starts before the maps are assigned, but its first check runs only after a 20
		// ms sleep; any exception in a pass is swallowed, so the loop keeps going.
		new AggregationTimer("agg.pack").start();
		actionsByType = new ActionListMap(this);
		timeoutsByType = new ActionPriorityMap(this);
	}

	// mouse move and action key actions are ignored
	public synchronized void addAction(InputAction action) {
		if (action instanceof MouseMoveAction) {
			return;
		}
		if (action.getType().equals(DeviceActionType.ActionKey)) {
			return;
		}
		Class<? extends InputAction> subClass = null;
		// The action joins the first key class it is an instance of, in the map's iteration order.
		for (Class<? extends InputAction> superClass : actionsByType.keySet()) {
			if (superClass.isInstance(action)) {
				subClass = superClass;
				break;
			}
		}
		if (subClass == null) { // sanity check
			throw new RuntimeException(
					"This AtomicAction Class is unrecognized for aggregation.");
		}
		// Flushing runs before appending, so a new action never lands inside the group it has just
		// closed.
		aggregate(action, subClass);
		appendAction(action, subClass); // adds current action to the
														// appropriate group
	}

	private void aggregate(InputAction action,
			Class<? extends InputAction> subClassToAdd) {
		// Any action of a different class closes the pending key and button groups; for example,
		// keys typed before a non-key action are submitted as text first.
		if (!subClassToAdd.equals(KeyAction.class))
			flushType(KeyAction.class);
		// coordinate actions are also flushed once a drag has been released
		if (!subClassToAdd.equals(CoordinateAction.class)
				|| (this.hasDragUpSequence(actionsByType))) {
			flushType(CoordinateAction.class);
		}
		if (!subClassToAdd.equals(AgentInputAction.class))
			flushType(AgentInputAction.class);
	}

	private boolean hasDragUpSequence(
			HashMap<Class<? extends InputAction>, ArrayList<? extends InputAction>> actionsByType) {
		// Returns true as soon as any MouseUp directly follows a MouseDrag in the pending
		// coordinate list.
		if (!actionsByType.get(CoordinateAction.class).isEmpty()) {
			ArrayList<InputAction> actions = (ArrayList<InputAction>) actionsByType
					.get(CoordinateAction.class);
			for(int i = 1; i < actions.size(); i++) {
				if (actions.get(i).getType()
						.equals(DeviceActionType.MouseUp)
						&& actions.get(i - 1).getType()
								.equals(DeviceActionType.MouseDrag)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean appendAction(InputAction action,
			Class<? extends InputAction> theSubClass) {
		ArrayList<InputAction> actionList = (ArrayList<InputAction>) actionsByType
				.get(theSubClass);
		// Only the first action of a group is enabled; each action gets the live group list, which
		// flushType later replaces with a copy.
		action.setEnabled(actionList.isEmpty());
		action.setGroupedActions(actionList);
		return actionList.add(action);
	}

	
	
	private void flushType(Class<? extends InputAction> subClass) {
		ArrayList<InputAction> actionList = null;
		try { // build new action from contents in the actionsByType list and
				// register it with the DeviceActionManager
			actionList = (ArrayList<InputAction>) actionsByType.get(subClass);

			if (actionList.size() == 0)
				return; // the action-builder is not called with an empty list

			// The builder and each action keep the copy, because the live list is cleared in the
			// finally block.
			ArrayList<InputAction> copyList = new ArrayList<InputAction>(
					actionList); // make copy so that list can be cleared
			for (InputAction currentAction : copyList) {
				currentAction.setGroupedActions(copyList);
			}
			new AggregatedActionBuilder(copyList);

		} catch (AggregationException ex) {
			log.debug("Aggregated Action Builder failed");
			return;
		} finally {
			// Runs on success, on failure and on the empty-list return alike, so a group that
			// failed to aggregate is dropped, not retried.
			if (actionList != null) {
				actionList.clear();
			} // clear the atomicActionList for this action type
		}
	}

	// periodically flushes groups whose last action has been idle longer than
	// its timeout
	class AggregationTimer extends Thread {
		AggregationTimer(String name) {
			super(name);
		}

		@Override
		public void run() {
			while (true) {
				try {
					// Checks run about every 20 ms, so a group is flushed at most about 20 ms
					// after its timeout expires.
					Thread.sleep(20);
					synchronized (DeviceActionAggregator.this) {
						flushIdleButtonUp();
						flushIdleKeys();
						flushIdleMouseUp();
					}
				} catch (Exception ignored) {
				}
			}
		}

		private void flushIdleButtonUp() {
			ArrayList<InputAction> buttonTimerList = (ArrayList<InputAction>) actionsByType.get(AgentInputAction.class);
			if (buttonTimerList.size() < 1)
				return;
			AgentInputAction lastButtonAction = (AgentInputAction) buttonTimerList.get(buttonTimerList.size() - 1);
			long currentTimeMillis = System.currentTimeMillis();
			// Only a trailing ButtonUp can time out; a group ending in ButtonDown waits for the
			// release. Example: with a 300 ms entry, a ButtonUp stamped at t flushes on the first
			// pass after t+300.
			if ((lastButtonAction instanceof ButtonUpAction) && ((currentTimeMillis - lastButtonAction.getEvent().getWhen()) > timeoutsByType.get(AgentInputAction.class)))
				flushType(AgentInputAction.class);
		}

		private void flushIdleKeys() {
			ArrayList<InputAction> keyTimerList = (ArrayList<InputAction>) actionsByType.get(KeyAction.class);
			if (keyTimerList.size() < 1)
				return;
			KeyAction keyAction = (KeyAction) keyTimerList.get(keyTimerList.size() - 1);
			// Any trailing key action, pressed or typed, is flushed once it has been idle past the
			// KeyAction timeout.
			if (System.currentTimeMillis() - keyAction.getEvent().getWhen() > timeoutsByType.get(KeyAction.class))
				flushType(KeyAction.class);
		}

		private void flushIdleMouseUp() {
			ArrayList<InputAction> mouseTimerList = (ArrayList<InputAction>) actionsByType.get(CoordinateAction.class);
			if (mouseTimerList.size() < 1)
				return;
			CoordinateAction mouseTimerAction = (CoordinateAction) mouseTimerList.get(mouseTimerList.size() - 1);
			long currentTimeMillis = System.currentTimeMillis();
			// Three cases flush the group: a trailing MouseUp idle past the CoordinateAction
			// timeout, a trailing MaskUpAction at once with no time check, or a trailing
			// PinchAction idle past the PinchAction timeout.
			if ((mouseTimerAction instanceof MouseUpAction) && ((currentTimeMillis - mouseTimerAction.getEvent().getWhen()) > timeoutsByType.get(CoordinateAction.class)) || mouseTimerAction instanceof MaskUpAction
					|| (mouseTimerAction instanceof PinchAction) && ((currentTimeMillis - mouseTimerAction.getEvent().getWhen()) > timeoutsByType.get(PinchAction.class)))
				flushType(CoordinateAction.class);
		}

	}

}
