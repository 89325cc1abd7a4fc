/*
 * Mutable record of one monitor reading; fields stay -1 or null until assigned.
 */
package com.torlelin.image.monitor;

public class MonitorSample {
	public long time = -1;
	public String data = null;
	public long startTime = -1;
	public String source = null;

}
