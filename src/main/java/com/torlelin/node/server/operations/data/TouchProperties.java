/*
 * Command payload of type TOUCH describing one touch at x, y. Its touchType is expected to be one
 * of the four constants, and sync and instrumented are flags. The constructor passes false to
 * setMainThread, as ScreenCaptureProperties does, and every setter returns this.
 */
package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class TouchProperties extends Command {

	public static final String DOWN = "DOWN";
	public static final String UP = "UP";
	public static final String MOVE = "MOVE";
	public static final String CLICK = "CLICK";
	/**
	 * Defaults until set: no touch type, both coordinates at -1, and both flags false.
	 */
	private String touchType = null;
	private int x = -1;
	private int y = -1;
	private boolean sync = false;
	private boolean instrumented = false;
	public static final String TYPE = "TOUCH";

	public TouchProperties() {
		super(TYPE);
		setMainThread(false);
	}

	public int getX() {
		return x;
	}

	public TouchProperties setX(int x) {
		this.x = x;
		return this;
	}

	public int getY() {
		return y;
	}

	public TouchProperties setY(int y) {
		this.y = y;
		return this;
	}

	public boolean isSync() {
		return sync;
	}

	public TouchProperties setSync(boolean sync) {
		this.sync = sync;
		return this;
	}

	public String getTouchType() {
		return touchType;
	}

	public TouchProperties setTouchType(String touchType) {
		this.touchType = touchType;
		return this;
	}

	public boolean isInstrumented() {
		return instrumented;
	}

	public TouchProperties setInstrumented(boolean instrumented) {
		this.instrumented = instrumented;
		return this;
	}
}
