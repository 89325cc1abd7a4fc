/*
 * Finds the first ActivityBlock rule whose text matches a given activity name. Each rule picks
 * exact, substring or regular-expression matching.
 */
package com.torlelin.device.block;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class BlockInstractions {
	private static Logger _log = Logger.getLogger(BlockInstractions.class);

	public ActivityBlock[] getActivities() {
		return activities;
	}

	public void setActivities(ActivityBlock[] activities) {
		this.activities = activities;
	}

	private ActivityBlock[] activities = null;

	/**
	 * Rules are tried in array order and the first match wins. Rules with null text or null type
	 * are skipped, and a null or empty array gives null. Example: a partial rule "Settings"
	 * matches "com.x.SETTINGS.Main" because both sides are lowercased.
	 */
	public ActivityBlock findActivityBlock(String currentActivity){
		if (getActivities() == null || getActivities().length == 0)
			return null;
		for (ActivityBlock ab : activities){
			if (ab.getActivityText() != null){
				String matchType = ab.getMatchType();
				if (matchType != null){
					if (matchType.equalsIgnoreCase(ActivityBlock.EXACT_TYPE)){
						if (currentActivity.equalsIgnoreCase(ab.getActivityText()))
							return ab;
					}else if (matchType.equalsIgnoreCase(ActivityBlock.PARTIAL_TYPE)){
						if (currentActivity.toLowerCase().contains(ab.getActivityText().toLowerCase()))
							return ab;
					}else if (matchType.equalsIgnoreCase(ActivityBlock.REGEX_TYPE)){
						// Regex rules use find, so an unanchored pattern may match anywhere in the
						// name. The pattern is compiled again on every call.
						Pattern p = Pattern.compile(ab.getActivityText());
						Matcher m = p.matcher(currentActivity);
						if (m.find())
							return ab;
					} else{
						_log.error("matchType is not supported for blocking application");
					}
				}
			}
		}
		return null;
	}
}
