/*
 * Run summary for a single device: ReportBase data plus tested application, project path, user and
 * one DeviceSummary. Report creates one of these by default.
 */
package com.torlelin.report.model;

public class TestExecSummary extends ReportBase {

	private String testedApplication;
	private String projectPath;
	private String user;
	private DeviceSummary deviceSummary;

	/**
	 * DeviceSummary starts non-null so callers can fill it without calling the setter.
	 */
	public TestExecSummary() {
		deviceSummary = new DeviceSummary();
	}

	public String getTestedApplication() {
		return testedApplication;
	}

	public void setTestedApplication(String testedApplication) {
		this.testedApplication = testedApplication;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public String toString() {
		// Includes the inherited ReportBase text through super.toString.
		return "TestExecSummary [testedApplication=" + testedApplication + ", projectPath=" + projectPath + ", user="
				+ user + ", ReportBase.toString()=" + super.toString() + "]";
	}

	public DeviceSummary getDeviceSummary() {
		return deviceSummary;
	}

	public void setDeviceSummary(DeviceSummary deviceSummary) {
		this.deviceSummary = deviceSummary;
	}

}
