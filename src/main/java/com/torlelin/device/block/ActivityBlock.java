/*
 * Holds one blocking rule as plain strings: the text to look for in an activity name, how to match
 * it, and what to do on a match.
 */
package com.torlelin.device.block;

public class ActivityBlock {

	/**
	 * BlockInstractions.findActivityBlock compares these match types case-insensitively. Any other
	 * value, including NOT_SUPPORTED_TYPE, is logged and skipped.
	 */
	public static final String EXACT_TYPE = "exact";
	public static final String PARTIAL_TYPE = "partial";
	public static final String REGEX_TYPE = "regex";
	public static final String NOT_SUPPORTED_TYPE = "not_supported";
	
	public static final String KILL_ACTION  = "kill";
	public static final String NOTIFY_ACTION = "notify";
	public static final String HOME_ACTION = "home";
	public static final String NOT_SUPPORTED_ACTION = "not_supported";

	private String activityText = null;
	private String matchType = null;
	private String action = null;
	
	public String getActivityText() {
		return activityText;
	}
	public void setActivityText(String activityText) {
		this.activityText = activityText;
	}
	public String getMatchType() {
		return matchType;
	}
	public void setMatchType(String matchType) {
		this.matchType = matchType;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
}
