/*
 * Mutable bean for a run across several devices: title, description, status, start time as text,
 * and a list of per-device results.
 */
package com.torlelin.report.model;

import java.util.ArrayList;
import java.util.List;

public class MultiDeviceReportResult {

	private String title;
	private String titleDesc;
	private String status;
	private String runStarted;
	/**
	 * Created empty in the constructor and never replaced; with no setter, callers add device
	 * results through the list returned by getDeviceResults.
	 */
	private List<DeviceResult> deviceResults;

	public MultiDeviceReportResult() {
		this.deviceResults = new ArrayList<DeviceResult>();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleDesc() {
		return titleDesc;
	}

	public void setTitleDesc(String titleDesc) {
		this.titleDesc = titleDesc;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getRunStarted() {
		return runStarted;
	}

	public void setRunStarted(String runStarted) {
		this.runStarted = runStarted;
	}

	public List<DeviceResult> getDeviceResults() {
		return deviceResults;
	}
	
	@Override
	public String toString() {
		// Labels itself ReportResult in its text form.
		return "ReportResult [title=" + title + ", titleDesc=" + titleDesc + ", status=" + status + ", " +
				"runStarted=" + runStarted + ", deviceResults=" + deviceResults + "]";
	}

}
