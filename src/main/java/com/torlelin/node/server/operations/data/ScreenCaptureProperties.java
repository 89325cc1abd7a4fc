/*
 * Command payload of type "screenControl" carrying quality, refrashRate and scaleFactor, each
 * starting at -1 until its setter is called. The constructor also passes false to setMainThread,
 * and every setter returns this for chaining.
 */
package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class ScreenCaptureProperties extends Command {

	/**
	 * The -1 default also holds for the two fields below, so a value of -1 on any of the three
	 * means its setter was never called.
	 */
	private int quality = -1;

	private int refrashRate = -1;

	private int scaleFactor = -1;

	public static final String TYPE = "screenControl";

	public ScreenCaptureProperties() {
		super(TYPE);
		setMainThread(false);
	}

	public int getQuality() {
		return quality;
	}

	public ScreenCaptureProperties setQuality(int quality) {
		this.quality = quality;
		return this;
	}

	public int getRefrashRate() {
		return refrashRate;
	}

	public ScreenCaptureProperties setRefrashRate(int refrashRate) {
		this.refrashRate = refrashRate;
		return this;
	}

	public int getScaleFactor() {
		return scaleFactor;
	}

	public ScreenCaptureProperties setScaleFactor(int scaleFactor) {
		this.scaleFactor = scaleFactor;
		return this;
	}
}
