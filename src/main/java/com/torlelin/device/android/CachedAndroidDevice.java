/*
 * Finished device view holding the ps test pair: the left value answers passesPsTest and the right
 * one answers getSdk, without waiting.
 */
package com.torlelin.device.android;

import org.apache.commons.lang3.tuple.Pair;

class CachedAndroidDevice extends AndroidDevice2 {
	private final Pair<Boolean, Integer> psResult;

	CachedAndroidDevice(Pair<Boolean, Integer> result) {
		psResult = result;
	}

	@Override
	public boolean passesPsTest() {
		return psResult.getLeft().booleanValue();
	}

	@Override
	public int getSdk() {
		return psResult.getRight().intValue();
	}
}
