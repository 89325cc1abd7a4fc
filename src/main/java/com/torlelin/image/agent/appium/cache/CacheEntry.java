/*
 * Pairs a cache id with the backend strategy, a locator string and the image region found for it.
 * It also offers static helpers that build xpath strings.
 */
package com.torlelin.image.agent.appium.cache;

import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;

public class CacheEntry{
	private final String id;
	private final BaseStrategy backend;
	private final String locator;
	private ImageRegion element;


	CacheEntry(String id, BaseStrategy bsv, String locator, ImageRegion elm){
		this.backend = bsv;
		this.locator = locator;
		this.element = elm;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public BaseStrategy getBackend() {
		return backend;
	}
	/**
	 * This is the backend's app type kind, which ElementCache.find compares against its driver
	 * argument.
	 */
	public String getDriverName(){return backend.getAppType().kind;}
	public String getLocator(){
		return locator;
	}
	/**
	 * Adds the "xpath=" prefix that ElementCache strips again before it compares locators.
	 */
	public String toXpathString(){
		return "xpath=" + locator;
	}

	public ImageRegion getElement() {
		return element;
	}

	/**
	 * Wraps a parent xpath in parentheses before the locator, e.g. "//a" and "/b" give "(//a)/b".
	 * A null or blank parent returns the locator alone.
	 */
	public static String qualifyXpath(String xpath, String locator) {
		return xpath != null && !xpath.trim().isEmpty() ? String.format("(%s)%s", xpath, locator) : locator;
	}
	/**
	 * Selects one match by its position, e.g. "//b" and 2 give "(//b)[2]".
	 */
	public static String indexedXpath(String locator, int index) {
		return String.format("(%s)[%d]", locator, index);
	}

}
