/*
 * Summary of one test run over several devices: ReportBase data plus tested application, project
 * path, user, test name and a list of per-device summaries.
 */
package com.torlelin.report.model;

import java.util.ArrayList;
import java.util.List;

public class MultiDeviceTestExecSummary extends ReportBase {

	private String testedApplication;
	private String projectPath;
	private String user;
	private String testName;
	
	/**
	 * Package-private and set once in the constructor; callers outside the package fill it through
	 * the live list from getDeviceSummaries.
	 */
	List<DeviceSummary> deviceSummaries;
	
	public MultiDeviceTestExecSummary() {
		deviceSummaries = new ArrayList<DeviceSummary>();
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

	public String getTestName() {
		return testName;
	}

	public void setTestName(String testName) {
		this.testName = testName;
	}

	public List<DeviceSummary> getDeviceSummaries() {
		return deviceSummaries;
	}
	
	@Override
	public String toString() {
		// Prints only the fields declared here, not the inherited ReportBase data.
		return "TestExecSummary [testedApplication=" + testedApplication + ", projectPath=" + projectPath + ", user="
				+ user + ", testName=" + testName + ", deviceSummaries=" + deviceSummaries + "]";
	}
	
}
