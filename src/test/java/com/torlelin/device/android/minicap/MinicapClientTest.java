/*
 * Checks that a minicap orientation poller stops once it has no listener left and is running again
 * after a new listener is added. Each test builds its own poller through poller(), so the two
 * tests share no poller state.
 */
package com.torlelin.device.android.minicap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.Orientation;
import com.torlelin.device.PortChangeListener;
import com.torlelin.utils.concurrent.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class MinicapClientTest {

	private static MinicapOrientationPoller poller() {
		// Every request duration is one second, the image scale is 1.0, streaming and freezing are
		// off, and the caller's default timeout is passed through unchanged, so none of these
		// settings are what the assertions test.
		ScreenConfig config = new ScreenConfig() {
			public Duration getDisplayRequest() {
				return Duration.ofSeconds(1);
			}

			public Duration getPortraitRequest() {
				return Duration.ofSeconds(1);
			}

			public Duration getLandscapeRequest() {
				return Duration.ofSeconds(1);
			}

			public Duration getRotationRequest() {
				return Duration.ofSeconds(1);
			}

			public Duration getCaptureRequest() {
				return Duration.ofSeconds(1);
			}

			public Duration getEncodeRequest() {
				return Duration.ofSeconds(1);
			}

			public double getImageScale() {
				return 1.0;
			}

			public boolean isStreaming() {
				return false;
			}

			public long getTimeoutNanos(long defaultTimeoutNanos) {
				return defaultTimeoutNanos;
			}

			public boolean isFrozen() {
				return false;
			}
		};
		MinicapSetup setup = new MinicapSetup("minicap-1", null, null, config);
		// The process is the Unix "true" command, which exits at once; the poller that restart()
		// returns is the one both tests use.
		return new MinicapOrientationPollerOld(setup, new ProcessBuilder("true"), "/data/local/tmp/minicap-devel", "480x800",
				Orientation.PORTRAIT).restart();
	}

	@Test
	void stoppedClientLeavesItsOrientationPoller() {
		MinicapOrientationPoller poller = poller();
		MinicapClient client = new MinicapClient("minicap-1", new MinicapManager(), null, 100, poller, poller.setup.settings,
				false, null, 0, "480x800");
		poller.addListener(client);
		// Stopping the client with an empty callback must take it off the poller it was added to
		// just above, and the poller, left with no listener, must then report that it is not
		// running.
		client.stopClient(() -> {
		}, null);
		assertFalse(poller.isRunning());
	}

	@Test
	void pollerStoppedWithItsLastListenerRunsAgainForANewOne() {
		MinicapOrientationPoller poller = poller();
		PortChangeListener first = rotation -> {
		};
		poller.addListener(first);
		// The only listener is removed before the second one is added, so the poller passes
		// through a state with no listener; isRunning must be true again once the new listener is
		// in.
		poller.removeListener(first);
		poller.addListener(rotation -> {
		});
		assertTrue(poller.isRunning());
	}
}
