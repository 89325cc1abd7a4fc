/*
 * Lists every kind of recorded device action. toString returns the constant's name, except that
 * RecentApps gets a prefix, e.g. "Button Operation: RecentApps".
 */
package com.torlelin.image.deviceactions.actions;

public enum DeviceActionType {
	Unknown, ButtonDown, ButtonUp, ButtonClick, MouseDown, MouseDrag, MouseUp, MouseClick, KeyType, SendText, MouseSwipe,
	MouseMove, MouseRightClick, RightSwipe, LongButtonClick, LongMouseClick, LongMouseSwipe, ActionKey, ButtonMultiClick,
	MouseMultiClick, PinchIn, PinchOut, ScrollUp, ScrollDown, InstallApplication, UninstallApplication,
	ClearApplicationData,RebootDevice,Shake,SimulateCapture, MaskUp, LaunchURL,PlayAudio, DoubleHome, RecentApps;




	public String toString() {
		switch (this) {
		case RecentApps:
			return "Button Operation: "+ name();

		default:
			return name();
		}
	}

}
