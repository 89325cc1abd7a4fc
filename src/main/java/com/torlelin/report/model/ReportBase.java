package com.torlelin.report.model;

/**
 * Fields shared by a report's summary and its rows: status, timing and the machine it ran on.
 */
public class ReportBase {

	private String status;
	/**
	 * The timezone is kept apart from the time strings, and toString leaves it out.
	 */
	private String timezone;
	/**
	 * Start, completion and duration are stored as ready-made text and never parsed here.
	 */
	private String runStarted;
	private String runCompleted;
	private String totalDuration;
	private String machineName;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getRunStarted() {
		return runStarted;
	}

	public void setRunStarted(String runStarted) {
		this.runStarted = runStarted;
	}

	public String getRunCompleted() {
		return runCompleted;
	}

	public void setRunCompleted(String runCompleted) {
		this.runCompleted = runCompleted;
	}

	public String getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(String totalDuration) {
		this.totalDuration = totalDuration;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	@Override
	public String toString() {
		// Timezone is not part of this text.
		return "ReportBase [status=" + status + ", runStarted=" + runStarted + ", runCompleted=" + runCompleted
				+ ", totalDuration=" + totalDuration + ", machineName=" + machineName + "]";
	}
}
