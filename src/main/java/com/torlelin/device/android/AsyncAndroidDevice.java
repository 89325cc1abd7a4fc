/*
 * Device view whose SDK level and ps test run as tasks on TaskExecutor, started in the
 * constructor; callers block on the futures. The ps task receives the SDK future and waits on it
 * before testing. When the ps result arrives, fetchPsResult replaces this device's deviceCache
 * entry with a CachedAndroidDevice holding the same pair, so later forSerial calls skip the
 * futures.
 */
package com.torlelin.device.android;

import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.Pair;

class AsyncAndroidDevice extends AndroidDevice2 {
	private final Future<Integer> sdkFuture;
	private final Future<Pair<Boolean, Integer>> psFuture;
	private final String deviceId;

	AsyncAndroidDevice(String serial) {
		sdkFuture = TaskExecutor.getInstance().<Integer>submit("Get SDK of #" + serial, new SdkVersionTask(serial));
		psFuture = TaskExecutor.getInstance().<Pair<Boolean, Integer>>submit("Test 'ps -e' on #" + serial,
			new PsTestTask(serial, sdkFuture)
		);
		deviceId = serial;
	}

	@Override
	public int getSdk() {
		try {
			return sdkFuture.get();
		} catch (InterruptedException e) {
			log.errorLazy(
				() -> "Retrieving integer property ro.build.version.sdk from " + deviceId + " has been interrupted",
				e
			);
		} catch (ExecutionException e) {
			log.errorLazy(
				() -> "Failed to retrieve integer property ro.build.version.sdk from " + deviceId, e
			);
		}
		// Reached on interruption or task failure; the fallback is 0.
		return SdkVersionTask.defaultSdk();
	}

	@Override
	public boolean passesPsTest() {
		final Pair<Boolean, Integer> pair = fetchPsResult();
		// Having no ps result counts as failing the test.
		return pair == null ? false : pair.getLeft().booleanValue();
	}

	private Pair<Boolean, Integer> fetchPsResult() {
		try {
			final Pair<Boolean, Integer> pair = psFuture.get();
			// forSerial never caches the placeholder serial, so it is kept out of the cache here
			// as well.
			if (pair != null && !isPlaceholderId(deviceId)) {
				final CachedAndroidDevice newCachedDevice = new CachedAndroidDevice(pair);
				synchronized (deviceCache) {
					deviceCache.put(deviceId, newCachedDevice);
				}
			}
			return pair;
		} catch (InterruptedException e) {
			log.errorLazy(() -> "Testing 'ps -e' on #" + deviceId + " has been interrupted", e);
		} catch (ExecutionException e) {
			log.errorLazy(() -> "Testing 'ps -e' on #" + deviceId + " has caused an unknown error", e);
		}
		return null;
	}
}
