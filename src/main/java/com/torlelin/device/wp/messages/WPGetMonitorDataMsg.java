/*
 * Message extending WPGeneralMsg that carries an array of sample entries, null until set.
 */
package com.torlelin.device.wp.messages;

public class WPGetMonitorDataMsg extends WPGeneralMsg {
	WPSampleMsg[] samples;

	public WPSampleMsg[] getSamples() {
		return samples;
	}

	public void setSamples(WPSampleMsg[] samples) {
		this.samples = samples;
	}

}
