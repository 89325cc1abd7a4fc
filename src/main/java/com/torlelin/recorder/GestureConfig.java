/*
 * Holds one set of gesture thresholds, counts and timeouts as plain ints, set once through the
 * constructor and exposed only through getters. Two shared presets, androidConfig and
 * iphoneConfig, are built at class load. forDevice returns one of them rather than a new object,
 * so every caller asking for the same device type gets the same instance. No value is checked, so
 * zero or negative arguments are kept as given.
 */
package com.torlelin.recorder;

import com.torlelin.imagestudio.model.DeviceType;

public class GestureConfig {
	private int minTapDistance;
	private int maxTapDistance;
	private int tapRadius;
	private int swipeStep;
	private int tapTimeout;
	private int longTapTimeout;
	private int swipeRetries;
	private int swipeTimeout;
	private int scrollStep;
	private int flingDistance;
	private int dragDistance;
	private int dragSteps;
	private int pauseMs;

	public GestureConfig(int minTapDistance, int maxTapDistance, int tapRadius, int swipeStep, int tapTimeout,
			int longTapTimeout, int swipeRetries, int swipeTimeout, int scrollStep, int flingDistance,
			int dragDistance, int dragSteps, int pauseMs) {
		this.minTapDistance = minTapDistance;
		this.maxTapDistance = maxTapDistance;
		this.tapRadius = tapRadius;
		this.swipeStep = swipeStep;
		this.longTapTimeout = longTapTimeout;
		this.tapTimeout = tapTimeout;
		this.swipeRetries = swipeRetries;
		this.swipeTimeout = swipeTimeout;
		this.scrollStep = scrollStep;
		this.flingDistance = flingDistance;
		this.dragDistance = dragDistance;
		this.dragSteps = dragSteps;
		this.pauseMs = pauseMs;
	}

	public int getMinTapDistance() {
		return minTapDistance;
	}

	public int getMaxTapDistance() {
		return maxTapDistance;
	}

	public int getTapRadius() {
		return tapRadius;
	}

	public int getSwipeStep() {
		return swipeStep;
	}

	/**
	 * Integer division drops the remainder: the Android step 4 gives 2, the iPhone step 15 gives
	 * 7.
	 */
	public int getHalfSwipeStep() {
		return swipeStep / 2;
	}

	public int getTapTimeout() {
		return tapTimeout;
	}

	public int getSwipeRetries() {
		return swipeRetries;
	}

	public int getSwipeTimeout() {
		return swipeTimeout;
	}

	public int getScrollStep() {
		return scrollStep;
	}

	public int getFlingDistance() {
		return flingDistance;
	}

	public int getDragDistance() {
		return dragDistance;
	}

	public int getDragSteps() {
		return dragSteps;
	}

	public int getPauseMs() {
		return pauseMs;
	}

	/**
	 * Arguments follow constructor order, so here tapTimeout, longTapTimeout and swipeTimeout are
	 * each 5000 and swipeRetries is 3.
	 */
	public static GestureConfig androidConfig = new GestureConfig(20, 60, 120, 4, 5000, 5000, 3, 5000, 30, 90, 180, 4,
			20);
	/**
	 * The products work out to a tapTimeout and swipeTimeout of 22500 and a longTapTimeout of
	 * 15000, with 15 swipe retries.
	 */
	public static GestureConfig iphoneConfig = new GestureConfig(40, 80, 160, 15, 7500 * 3, 5000 * 3, 15, 7500 * 3,
			50, 100, 200, 10, 20);

	public static GestureConfig forDevice(DeviceType deviceType, int w, int h) {
		GestureConfig config = androidConfig;
		// Only IPHONE selects the iPhone preset and every other device type gets the Android one;
		// a null deviceType throws NullPointerException from the switch.
		switch (deviceType) {
		case IPHONE:
			config = iphoneConfig;
			break;
		default:
			break;
		}
		return config;
	}
}
