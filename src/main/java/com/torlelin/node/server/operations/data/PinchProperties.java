package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

/**
 * Two-finger pinch: finger 1 and finger 2 move from their from points to their to points.
 */
@DontObfuscate
public class PinchProperties extends Command {

	/**
	 * Passed to the Command constructor so every pinch carries this type.
	 */
	public static final String TYPE = "PINCH";

	private int fromX1;
	private int fromY1;
	private int fromX2;
	private int fromY2;
	private int toX1;
	private int toY1;
	private int toX2;
	private int toY2;

	public PinchProperties() {
		super(TYPE);
	}

	public int getFromX1() {
		return fromX1;
	}

	public int getFromY1() {
		return fromY1;
	}

	public int getFromX2() {
		return fromX2;
	}

	public int getFromY2() {
		return fromY2;
	}

	public int getToX1() {
		return toX1;
	}

	public int getToY1() {
		return toY1;
	}

	public int getToY2() {
		return toY2;
	}

	/**
	 * Sets the start points of both fingers at once and returns this for chaining.
	 */
	public PinchProperties setFrom(int x1, int y1, int x2, int y2) {
		fromX1 = x1;
		fromY1 = y1;
		fromX2 = x2;
		fromY2 = y2;
		return this;
	}

	/**
	 * Sets the end points of both fingers. Coordinates that are never set stay 0.
	 */
	public PinchProperties setTo(int x1, int y1, int x2, int y2) {
		toX1 = x1;
		toY1 = y1;
		toX2 = x2;
		toY2 = y2;
		return this;
	}
}
