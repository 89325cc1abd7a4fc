package com.torlelin.device.ios;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.log4j.Logger;

import com.torlelin.logging.Log4jConfigurator;

/**
 * Not synchronized. addTab replaces any existing entry, so the list holds at most one entry per
 * tab number.
 */
public class SafariTabCache {
	private static Logger log = Log4jConfigurator.getLogger(SafariTabCache.class);

	private final ArrayList<SafariTabInfo> tabs = new ArrayList<SafariTabInfo>();

	/*
	 * Clears all tabs in the cache
	 */
	public void clearCache() {
		tabs.clear();
	}

	/*
	 * Adds the tab as a new entry in the cache, replacing an existing one
	 */
	public void addTab(Integer tabNumber) {
		if (tabNumber == null) {
			log.debug("Tab number is Null");
			return;
		}

		SafariTabInfo tab = findTab(tabNumber);
		if (tab != null) {
			// Replacing a tab resets its scrolled flag and timestamp.
			tabs.remove(tab);
		}
		tabs.add(new SafariTabInfo(this, tabNumber));
		log.debug("Created safari tab info cache, tab number: " + tabNumber);
	}

	/*
	 * Checks if a tab exists in the cache
	 */
	public boolean hasTab(Integer tabNumber) {
		return (findTab(tabNumber) != null);
	}

	/*
	 * A tab should scroll if it was never scrolled or was last scrolled more than five minutes ago
	 */
	public boolean shouldScroll(Integer tabNumber) {

		if (tabNumber == null) {
			log.debug("Tab number is Null");
			return false;
		}

		boolean shouldScroll = false;

		SafariTabInfo tab = findTab(tabNumber);
		if (tab != null) {
			// 5 * 60 * 1000 = 300,000 ms. Because of short-circuiting, timestamp is only unboxed
			// once scrolled is true, and then it has been set.
			shouldScroll = !tab.scrolled || tab.timestamp + 5 * 60 * 1000 < System.currentTimeMillis();
		} else {
			// A tab missing from the cache never scrolls.
			log.debug("Can't find tab number:" + tabNumber + ".");
		}

		if (shouldScroll) {
			log.debug("Should perform scroll on tab number:" + tabNumber + ".");
		}

		return shouldScroll;
	}

	/*
	 * Marks a tab as scrolled and updates its timestamp
	 */
	public void markScrolled(Integer tabNumber) {
		if (tabNumber == null) {
			log.debug("Tab number is Null");
			return;
		}

		SafariTabInfo tab = findTab(tabNumber);
		if (tab != null) {
			tab.scrolled = true;
			tab.timestamp = System.currentTimeMillis();
		} else {
			log.debug("Can't find tab number:" + tabNumber + ".");
		}
	}

	/*
	 * Loops on tab cache looking for a tab with given tabNumber
	 */
	private SafariTabInfo findTab(Integer tabNumber) {
		for (SafariTabInfo tab : tabs) {
			// Objects.equals compares Integer values rather than references, so large tab numbers
			// still match.
			if (Objects.equals(tab.tabNumber, tabNumber)) {
				return tab;
			}
		}
		return null;
	}

}
