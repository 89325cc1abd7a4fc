package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

/**
 * Swipe (drag) from one point to another over duration milliseconds.
 */
@DontObfuscate
public class SwipeProperties extends Command {

	/**
	 * Passed to the Command constructor so every swipe carries this type.
	 */
	public static final String TYPE = "SWIPE";

	private int fromX;
	private int fromY;
	private int toX;
	private int toY;
	/**
	 * In milliseconds. It stays 0 if setDuration is never called.
	 */
	private int duration;

	public SwipeProperties() {
		super(TYPE);
	}

	public int getFromX() {
		return fromX;
	}

	/**
	 * Setters return this, so a swipe can be built as new
	 * SwipeProperties().setFromX(10).setToX(200).
	 */
	public SwipeProperties setFromX(int fromX) {
		this.fromX = fromX;
		return this;
	}

	public int getFromY() {
		return fromY;
	}

	public SwipeProperties setFromY(int fromY) {
		this.fromY = fromY;
		return this;
	}

	public int getToX() {
		return toX;
	}

	public SwipeProperties setToX(int toX) {
		this.toX = toX;
		return this;
	}

	public int getToY() {
		return toY;
	}

	public SwipeProperties setToY(int toY) {
		this.toY = toY;
		return this;
	}

	public int getDuration() {
		return duration;
	}

	public SwipeProperties setDuration(int duration) {
		this.duration = duration;
		return this;
	}
}
