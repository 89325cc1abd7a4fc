package com.torlelin.device.ios;

/**
 * Cached state of a single iOS Safari tab: its number, scrolled status and scroll timestamp
 */
class SafariTabInfo {
	/**
	 * Null until the tab is first marked scrolled; it is read only when scrolled is true.
	 */
	Long timestamp;
	Integer tabNumber;
	boolean scrolled;

	final SafariTabCache owner;

	public SafariTabInfo(SafariTabCache tabCache, Integer tabNumber) {
		owner = tabCache;
		timestamp = null;
		this.tabNumber = null;
		scrolled = false;
		this.tabNumber = tabNumber;
	}
}
