/*
 * Message that adds an array of application entries to the fields inherited from WPGeneralMsg; the
 * array stays null until set.
 */
package com.torlelin.device.wp.messages;

public class WPApplicationListMsg extends WPGeneralMsg {
	WPApplicationMsg[] applications=null;

	public WPApplicationMsg[] getApplications() {
		
		return applications;
	}

	public void setApplications(WPApplicationMsg[] applications) {
		this.applications = applications;
	}
		

}
