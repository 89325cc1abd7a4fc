/*
 * Turns one finished group of atomic input actions into a single aggregated action, then submits
 * it to DeviceActionManager.INSTANCE. All the work happens in the constructor. The type of the
 * group's first action decides which patterns are tried: button click, pinch, mouse click, swipe
 * or text. A list that fits none of them, or whose aggregated constructor throws, raises
 * AggregationException carrying the reasons and the list. An empty list returns silently and
 * nothing is submitted.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.actions.AggregatedPinchAction;
import com.torlelin.image.deviceactions.actions.AgentInputAction;
import com.torlelin.image.deviceactions.actions.ButtonClickAction;
import com.torlelin.image.deviceactions.actions.DeviceActionType;
import com.torlelin.image.deviceactions.actions.DoubleHomeAction;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.MouseClickAction;
import com.torlelin.image.deviceactions.actions.MouseDownAction;
import com.torlelin.image.deviceactions.actions.MouseUpAction;
import com.torlelin.image.deviceactions.actions.MultiAtomicAction;
import com.torlelin.image.deviceactions.actions.SendTextAction;
import com.torlelin.image.deviceactions.actions.SwipeAction;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class AggregatedActionBuilder {
	private static Logger log = Logger.getLogger(AggregatedActionBuilder.class.getName());

	/**
	 * Holds the list given to the constructor; it stays null when that list is empty.
	 */
	private ArrayList<InputAction> atomicActionList = null;

	public AggregatedActionBuilder(ArrayList<InputAction> atomicActionList) throws AggregationException {
		if (atomicActionList.size() < 1) {
			return;
		}
		this.atomicActionList = atomicActionList;
		MultiAtomicAction multiAct = null;
		String errorStr = "";
		Exception bE = null;
		try {
			// Only the first action picks the case; the later actions are checked inside each
			// case.
			switch (this.atomicActionList.get(0).getType()) { // get master type
																// based on
																// first action
			// Key: the various combinations of user actions are handled in each
			// case
			case ButtonDown: // ButtonDown is used to implement ButtonClick and
								// DoubleHome
				// the sequence must alternate between button down and button up
				boolean isButtonSequence = atomicActionList.size() % 2 == 0;
				// Only neighbouring types are compared, so Down, Up, Down, Up passes while Down,
				// Down, Up, Up fails at index 1; an odd length fails before the loop.
				if (isButtonSequence) {
					for (int i = 1; i < atomicActionList.size(); i++) {
						if (atomicActionList.get(i).getType()
								.equals(atomicActionList.get(i - 1).getType())) {
							isButtonSequence = false;
							break;
						}
					}
				}
				if (isButtonSequence) {
					String buttonName = ((AgentInputAction) atomicActionList.get(0))
							.getAgent().toString();
					// Four alternating events of the Home button become DoubleHomeAction; any
					// other button or length becomes ButtonClickAction.
					if (this.new HomeButtonHolder().homeName.equals(buttonName)
							&& atomicActionList.size() == 4) { // Home click can be
																// aggregated to
																// double Home
						multiAct = new DoubleHomeAction(atomicActionList);
					} else
						multiAct = new ButtonClickAction(atomicActionList);
					break;
				}
				// No action is set, so the null check below raises AggregationException with this
				// reason.
				errorStr += "\nProblem with button click sequence";
				break;
			case PinchIn:
			case PinchOut:
				// Pinch lists are not validated here; whatever the group holds is handed to
				// AggregatedPinchAction.
				multiAct = new AggregatedPinchAction(atomicActionList);
				break;
			case MouseDown:
				// check if each MouseDown is followed by a MouseUp
				boolean isClickSequence = atomicActionList.size() % 2 == 0;
				// A click list must have even length, hold only MouseDownAction or MouseUpAction
				// instances, and have no two equal neighbouring types.
				if (isClickSequence) {
					for (int i = 1; i < atomicActionList.size(); i++) {
						if (!(atomicActionList.get(i) instanceof MouseDownAction)
								&& !(atomicActionList.get(i) instanceof MouseUpAction)) {
							isClickSequence = false;
							break;
						}
						if (atomicActionList.get(i).getType()
								.equals(atomicActionList.get(i - 1)
										.getType())) {
							isClickSequence = false;
							break;
						}
					}
				} else {
					errorStr += " odd sequence ";
				}
				if (isClickSequence) {
					multiAct = new MouseClickAction(atomicActionList);
					break;
				}
				// otherwise accept a MouseDown, MouseDrag..., MouseUp sequence
				boolean isMouseDragSequence = true;
				// Example: MouseDown, MouseDrag, MouseUp has odd length, so the click test fails;
				// this loop skips the first element, accepts the drag and the final MouseUp, and
				// yields SwipeAction. A missing final MouseUp, or any other type in between,
				// leaves multiAct null.
				for (InputAction act : atomicActionList) {
					// Elements are compared by identity with the first and last entries, not by
					// index.
					if (act == atomicActionList.get(0))
						continue;
					if (act == atomicActionList
							.get(atomicActionList.size() - 1)) {
						if (!act.getType().equals(DeviceActionType.MouseUp))
							isMouseDragSequence = false;
						else
							continue;
					}
					if (act.getType()
							.equals(DeviceActionType.MouseDrag))
						continue;
					isMouseDragSequence = false;
					break;
				}
				if (isMouseDragSequence) {
					multiAct = new SwipeAction(atomicActionList);
				}
				break;
			case KeyType:
				multiAct = new SendTextAction(atomicActionList);
				break;
			default:
				errorStr += "\nAction type: "
						+ atomicActionList.get(0).getType().name()
						+ " is not applicable";
			}
		} catch (Exception e) {
			// An exception from the checks or from an action constructor leaves multiAct null and
			// becomes the cause of the AggregationException thrown below.
			bE = e; // this is just a place to hold the inner exception for the
					// aggregation exception
		}
		// errorStr can be empty here, for example when a pinch constructor threw or an even
		// MouseDown list was neither a click nor a drag.
		if (multiAct == null) {
			log.debug("Error: atomicActionlist could not be matched to a type of AggregatedAction \nActions list:");
			for (InputAction currentAction : atomicActionList) {
				log.debug(currentAction.getType().name());
			}
			throw new AggregationException(
					"Error: atomicActionList could not be matched to a type of AggregatedAction: "
							+ errorStr, bE, atomicActionList);
		}
		// Reached only with a non-null multiAct; this submission is the builder's only output,
		// since DeviceActionAggregator.flushType discards the builder object.
		DeviceActionManager.INSTANCE.submitAction(multiAct);
		log.debug(multiAct.getType().name()
				+ " action was added to the queue");
	}

	/**
	 * Supplies the button name that qualifies a four-event sequence for DoubleHomeAction.
	 */
	class HomeButtonHolder {
		public final String homeName = "Home";
	}

}
