/*
 * Pairs each device control command, from hardware keys and touches to app launch and notification
 * center, with the integer code that getValue returns.
 */
package com.torlelin.image.agent.iphone;

enum DeviceCommand {
	Disconnect(0), SetSendRate(1), HomeDown(2), HomeUp(3), LockDown(4), LockUp(5), TouchBegin(6), TouchMove(7),
			TouchEnd(8), ScreenUpdate(1), KeySend(9), Launch(10), Kill(11), Oriantation(12), ShowNotificationCenter(15),
			HideNotificationCenter(16);

	int value;

	DeviceCommand(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
