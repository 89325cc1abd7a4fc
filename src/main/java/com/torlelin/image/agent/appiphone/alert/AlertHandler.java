/*
 * Keeps one alert handling choice, starting at NONE. setHandlingAction asks
 * canChangeHandlingAction first and throws IllegalStateException when the change is refused, so
 * DISMISS, ACCEPT or CUSTOM can be set only from NONE, and NONE can be set from any state.
 */
package com.torlelin.image.agent.appiphone.alert;

import com.torlelin.device.DeviceMarker;

public class AlertHandler implements DeviceMarker {

	private HandlingAction handlingAction;

	public AlertHandler() {
		handlingAction = HandlingAction.NONE;
	}

	public void setHandlingAction(HandlingAction newHandlingAction) {
		if (!canChangeHandlingAction(newHandlingAction)) {
			throw new IllegalStateException("Illegal alert handling action change. Current handling action is: " + handlingAction + " Trying to change handling action to: "
			                                + newHandlingAction);
		} else {
			handlingAction = newHandlingAction;
		}
	}

	public boolean canChangeHandlingAction(HandlingAction newHandlingAction) {
		if (null == newHandlingAction) {
			return false;
		}
		// Null is refused; for example, ACCEPT after DISMISS fails until NONE is set again.
		switch (newHandlingAction) {
			case DISMISS:
			case ACCEPT:
			case CUSTOM:
				return handlingAction == HandlingAction.NONE;
			case NONE:
				return true;
			default:
				return false;
		}
	}
}
