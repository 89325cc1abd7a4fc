/*
 * Status data for a device: two arrays of IP address strings and an integer counter. Both arrays
 * default to null and the integer to 0, so readers must handle values that were never set.
 */
package com.torlelin.device.wp.messages;

public class WPDeviceStatusMsg {
	String[] switchIPs=null;
	String[] otherIPs=null;
	int msOnTime=0;
	
	
	public String[] getSwitchIPs() {
		return switchIPs;
	}
	public void setSwitchIPs(String[] switchIPs) {
		this.switchIPs = switchIPs;
	}
	public String[] getOtherIPs() {
		return otherIPs;
	}
	public void setOtherIPs(String[] otherIPs) {
		this.otherIPs = otherIPs;
	}
	public int getMsOnTime() {
		return msOnTime;
	}
	public void setMsOnTime(int msOnTime) {
		this.msOnTime = msOnTime;
	}
}
