/*
 * Toast durations in milliseconds: 5 s long, 2 s short, and 20 s for the reservation warning.
 */
package com.torlelin.image;

public enum ToastLength
{
	LENGTH_LONG(5 * 1000),
	LENGTH_SHORT(2 * 1000),
	LENGTH_DEVICE_RESERVATION_WILL_END_SOON(20 * 1000);
	
	ToastLength(int ms) {
		durationMs = ms;
	}
	
	public long getLength() {
		return durationMs;
	}
	long durationMs;
}
