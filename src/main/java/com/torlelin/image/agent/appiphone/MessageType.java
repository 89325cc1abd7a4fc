/*
 * Named message types mapped to numeric protocol codes. Each code is set per constant and read
 * through getValue, so it is independent of the constant's ordinal, and gaps in the numbering (no
 * 13) are allowed.
 */
package com.torlelin.image.agent.appiphone;

public enum MessageType {
	Disconnect(0),
	SetCaptureMode(1),
	HomeDown(2),
	HomeUp(3),
	LockDown(4),
	LockUp(5),
	TouchBegin(6),
	TouchMove(7),
	TouchEnd(8),
	ScreenUpdate(1),
	KeySend(9),
	KeyPress(10),
	LongClick(11),
	GetVersion(12),
	GetDump(14),
	ChangeOrientation(15),
	GetOrientation(16),
	OpenApplication(17),
	CloseApplication(18),
	RequestScreenUpdate(19),
	RequestDeltaUpdate(20),
	RequestMonitorData(21),
	RequestMonitorApplicationState(22),
	HybridClearCache(23),
	SetFrameRate(24),
	SetQuality(25),
	infoPlist(26),
	ForceTouchBegin(27),
	ForceTouchMove(28);

	int value;
	

	private MessageType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	
}
