/*
 * Screenshot modes keyed by a protocol integer. fromValue looks values up in a lazily built map,
 * so 0x02 gives JPEG_ALL and any unlisted value gives UNKNOWN.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.Lazy;

import java.util.Map;

enum JpegMode {
	JPEG_REGIONS(0x00),
	JPEG_ALL(0x02),
	UNKNOWN(0x0F);
	private static final Lazy<Map<Integer, JpegMode>> modeMap = Lazy.of(new JpegModeMapSupplier());
	final int mValue;

	private JpegMode(final int v) {
		mValue = v;
	}

	static JpegMode fromValue(final int val) {
		return modeMap.get().getOrDefault(val, UNKNOWN);
	}
}
