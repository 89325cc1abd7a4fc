/*
 * Holds one test report: title, status, duration, a run summary, the per-step results and optional
 * device monitoring samples. HtmlReportWriter puts each Report into the template context under the
 * name report.
 */
package com.torlelin.report.model;

import com.torlelin.application.StudioConfig;
import com.torlelin.monitor.DeviceMonitorSample;

import java.util.ArrayList;
import java.util.List;

public class Report {

	private String title;
	private String status;
	private String duration;
	/**
	 * Summary and result list start non-null, so templates can read them before any setter is
	 * called.
	 */
	private  TestExecSummary testExecSummary = new TestExecSummary();
	private List<ReportResult> reportResults = new ArrayList<ReportResult>();
	/**
	 * Copied from StudioConfig.silk when the report is created; later changes to that flag do not
	 * reach existing reports.
	 */
	private boolean silk = StudioConfig.silk;
	/**
	 * Stays null until setMonitoringSamples is called.
	 */
	private List<DeviceMonitorSample> monitoringSamples = null;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getDuration() {
		return duration;
	}
	
	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}	
	
	public boolean isSilk() {
		return silk;
	}
	
	public TestExecSummary getTestExecSummary() {
		return testExecSummary;
	}
	
	public List<ReportResult> getReportResults(){
		return reportResults;
	}

	@Override
	public String toString() {
		return "HtmlReport [title=" + title + ", status=" + status + ", duration=" + duration + "," +
				" testExecSummary=" + testExecSummary + ", reportResult=" + reportResults + "]";
	}

	public void setTestExecSummary(TestExecSummary testExecSummary) {
		this.testExecSummary = testExecSummary;
	}

	public void setReportResults(List<ReportResult> reportResults) {
		this.reportResults = reportResults;
	}

	public List<DeviceMonitorSample> getMonitoringSamples() {
		return monitoringSamples;
	}
	
	public void setMonitoringSamples(List<DeviceMonitorSample> monitoringSamples) {
		this.monitoringSamples = monitoringSamples;
	}

}
