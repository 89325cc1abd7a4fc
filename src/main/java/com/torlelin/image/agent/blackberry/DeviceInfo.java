/*
 * Holds a key code with Shift, Alt and Control flags, all false unless given to the constructor.
 */
package com.torlelin.image.agent.blackberry;

class DeviceInfo {
    public int key;
	public boolean shift = false;
	public boolean alt = false;
	public boolean control = false;

	public DeviceInfo() {
	}
	
	public DeviceInfo(int key2, boolean shift2,  boolean alt2, boolean control2) {
		key = key2;
		shift = shift2;
		alt = alt2;
		control = control2;
	}
}
