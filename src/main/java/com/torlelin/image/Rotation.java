package com.torlelin.image;

/**
 * Rotation of an image
 */
public enum Rotation {
	/**
	 * Rotation by 90 degrees
	 */
	_90,
	/**
	 * Rotation by 180 degrees
	 */
	_180,
	/**
	 * Rotation by 270 degrees
	 */
	_270,
	/**
	 * No rotation
	 */
	_0
}
