/*
 * Carries the report format, directory and test name read by CapabilityParser.getReportOptions.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

public class ReportOptions {
	public final String format;
	public final String directory;
	public final String testName;

	public ReportOptions(String format, String directory, String testName) {
		this.format = format;
		this.directory = directory;
		this.testName = testName;
	}
}
