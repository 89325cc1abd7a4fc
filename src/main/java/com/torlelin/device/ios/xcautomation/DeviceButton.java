package com.torlelin.device.ios.xcautomation;

/**
 * Hardware buttons in the XCTest agent's device_event command; sent by their lower-case names.
 */
enum DeviceButton {
	UP, DOWN;

	@Override
	public String toString() {
		// UP goes out as "up", DOWN as "down".
		return name().toLowerCase();
	}
}
