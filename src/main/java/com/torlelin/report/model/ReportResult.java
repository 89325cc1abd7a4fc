/*
 * Carries one step or group of steps for the report templates: titles, screenshot paths and links,
 * an optional file link, result data, debug properties and the step's parameters. addStepStats
 * accumulates the count, total time and passes of steps rolled up into this result.
 * getParamsString turns the parameters into HTML lines for display.
 */
package com.torlelin.report.model;

import com.torlelin.imagestudio.command.Parameter2;

import java.util.List;

public class ReportResult extends ReportBase {

	private String title;
	private String titleDesc;
	private String screenshotPath;
	private String secondScreenshotPath;
	private ResultData resultData;
	private String fileLinkPath;
	private String fileLinkTitle;
	private ResultDebugProperties resultDebugProperties;
	private boolean containVideo = false;
	private boolean isStartGroupStep = false;
	private boolean isStopGroupStep = false;
	private String stepIndex;
	private long totalTime = 0;
	private int stepsCount = 0;
	/**
	 * These counters change only through addStepStats and have no setters.
	 */
	private int stepsPassedCount = 0; 

	private String linkToScreenshot = null;
	private String linkToSecondScreenshot = null;
	/**
	 * Null means no parameters; isAvailableParams tells null apart from an empty list, which
	 * counts as available.
	 */
	private List<Parameter2> params;


	/**
	 * resultData and resultDebugProperties start non-null so templates and sort can use them at
	 * once.
	 */
	public ReportResult() {
		this.resultData = new ResultData();
		this.resultDebugProperties = new ResultDebugProperties();
		params = null;
	}

	/**
	 * Only the exact string true counts as a pass; null, TRUE or anything else only adds to the
	 * step count. The compound += turns the sum back into a long each time, dropping the fraction:
	 * durations 1.9 and 1.9 leave totalTime at 1 and then 2.
	 */
	public void addStepStats(double duration, String result) {
		stepsCount++;
		totalTime += duration;
		if ("true".equals(result))
			stepsPassedCount++;
	}
	
	/**
	 * Returns an empty string when params is null or empty; otherwise one name : value<br> line
	 * per parameter, e.g. a=1 and b=2 give a : 1<br>\nb : 2<br>\n.
	 */
	public String getParamsString() {
		if (params == null) return "";
		StringBuilder sb = new StringBuilder();
		params.stream().map(
				param -> param.getName() + " : " + param.getValue() + "<br>\n")
				.forEach(sb::append);
		return sb.toString();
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

	public String getScreenshotPath() {
		return screenshotPath;
	}

	public void setScreenshotPath(String screenshotPath) {
		this.screenshotPath = screenshotPath;
	}

	public String getLinkToScreenshot() {
		return linkToScreenshot;
	}

	public void setLinkToScreenshot(String linkToScreenshot) {
		this.linkToScreenshot = linkToScreenshot;
	}

	public ResultData getResultData() {
		return resultData;
	}

	public void setResultData(ResultData resultData) {
		this.resultData = resultData;
	}

	public ResultDebugProperties getResultDebugProperties() {
		return resultDebugProperties;
	}

	public void setResultDebugProperties(ResultDebugProperties resultDebugProperties) {
		this.resultDebugProperties = resultDebugProperties;
	}

	public String getFileLinkPath() {
		return fileLinkPath;
	}

	public void setFileLinkPath(String fileLinkPath) {
		this.fileLinkPath = fileLinkPath;
	}
	
	public String getFileLinkTitle() {
		return fileLinkTitle;
	}
	
	public void setFileLinkTitle(String fileLinkTitle) {
		this.fileLinkTitle = fileLinkTitle;
	}

	public String getSecondScreenshotPath() {
		return secondScreenshotPath;
	}

	public void setSecondScreenshotPath(String secondScreenshotPath) {
		this.secondScreenshotPath = secondScreenshotPath;
	}

	public String getLinkToSecondScreenshot() {
		return linkToSecondScreenshot;
	}

	public void setLinkToSecondScreenshot(String linkToSecondScreenshot) {
		this.linkToSecondScreenshot = linkToSecondScreenshot;
	}

	public boolean isContainVideo() {
		return containVideo;
	}

	public void setContainVideo(boolean containVideo) {
		this.containVideo = containVideo;
	}

	public boolean isStartGroupStep() {
		return isStartGroupStep;
	}

	public void setStartGroupStep(boolean isStartGroupStep) {
		this.isStartGroupStep = isStartGroupStep;
	}

	public boolean isStopGroupStep() {
		return isStopGroupStep;
	}

	public void setStopGroupStep(boolean isStopGroupStep) {
		this.isStopGroupStep = isStopGroupStep;
	}

	public String getStepIndex() {
		return stepIndex;
	}

	public void setStepIndex(String stepIndex) {
		this.stepIndex = stepIndex;
	}

	public List<Parameter2> getParams() {
		return params;
	}

	public void setParams(List<Parameter2> params) {
		this.params = params;
	}
	
	public long getTotalTime() {
		return totalTime;
	}
	
	public int getStepsCount() {
		return stepsCount;
	}
	
	public int getStepsPassedCount() {
		return stepsPassedCount;
	}

	/**
	 * Orders the debug properties by Property's natural ordering.
	 */
	public void sort() {
		resultDebugProperties.sort();
	}
	

	public boolean isAvailableParams() {
		return params != null;
	}

	@Override
	public String toString() {
		// Leaves out the screenshot links, file link, group flags, counters and parameters.
		return "ReportResult [title=" + title + ", titleDesc=" + titleDesc + ", screenshotPath="
				+ screenshotPath + ", resultData=" + resultData + ", resultDebugProperties="
				+ resultDebugProperties + ", toString()=" + super.toString() + "]";
	}

}
