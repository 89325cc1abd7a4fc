/*
 * Keeps found image regions in a list, each under a numeric string id from a counter shared by all
 * caches. find looks entries up by driver name and locator, and getById looks them up by id.
 */
package com.torlelin.image.agent.appium.cache;

import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public class ElementCache {
	private List<CacheEntry> entries = new ArrayList<>();
	/**
	 * Static and starting at 10, so the first id is "11"; ids keep rising across instances and
	 * across clearCache calls.
	 */
	private static final AtomicInteger idCounter = new AtomicInteger(10);

	/**
	 * Drops a leading "xpath=", so "xpath=//a" and "//a" match the same entry; null passes through
	 * unchanged.
	 */
	private static String stripXpathPrefix(String s){
		if (s != null && s.startsWith("xpath=")) return s.substring("xpath=".length());
		return s;
	}

	/**
	 * A linear scan that returns the region of the earliest matching entry, or null when none
	 * matches.
	 */
	public ImageRegion find(String driver, String xpath){
		xpath = stripXpathPrefix(xpath);
		for(CacheEntry entry: entries)
		{
			if (entry.getDriverName().equals(driver) && entry.getLocator().equals(xpath))
				return entry.getElement();
		}
		return null;
	}

	public String add(BaseStrategy strategy, String driver, ImageRegion result) {
		String id = idCounter.addAndGet(1) + "";
		this.entries.add(new CacheEntry(id, strategy, driver, result));
		return id;
	}

	public CacheEntry getById(String id) {
		// Ids are unique because the counter only grows, so at most one entry can match.
		Optional<CacheEntry> entry = entries.stream().filter(cacheEntry -> cacheEntry.getId().equals(id)).findFirst();
		return entry.isPresent() ? entry.get() : null;
	}

	/**
	 * Replaces the list rather than emptying it; ids handed out earlier no longer resolve, and the
	 * counter is not reset.
	 */
	public void clearCache() {
		entries = new ArrayList<>();
	}
}
