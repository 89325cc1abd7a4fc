package com.torlelin.lcmt;

/**
 * Kind of external tool: test management (ALM) or bug management (JIRA).
 */
public enum ToolType {
	/**
	 * Chooses between testTools and bugTools in ToolRegistry.
	 */
	TEST, BUG
}
