/*
 * Reads logcat from a locally attached Android device through ddmlib. A receiver task runs on its
 * own thread and hands batches to a forwarder. The forwarder routes each message either into a tag
 * and time LogFilter or into the ring buffer.
 */
package com.torlelin.imagestudio.devicelog;

import com.android.ddmlib.logcat.LogCatMessage;
import com.android.ddmlib.logcat.LogCatReceiverTask;
import com.torlelin.device.BaseDevice2;
import com.torlelin.logging.Log4jConfigurator;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class LocalAndroidLogBuffer extends LogBuffer {
	public static Logger _log = Log4jConfigurator.getLogger(LocalAndroidLogBuffer.class);

	private LogFilter logFilter = null;

	AtomicBoolean loggingActive = new AtomicBoolean(false);

	protected LogCatReceiverTask logCatReceiver = null;

	public LocalAndroidLogBuffer(BaseDevice2 device, int bufferSize, String tagFilter) {
		super(device, bufferSize);
		if (tagFilter != null) {
			logFilter = new LogFilter(tagFilter, device);
		}
		try {
			// A failure here is only logged, so the object is still built; loggingActive stays
			// false and isRunning reports it.
			startLogCat();
		} catch (IOException e) {
			_log.error("Failed to register an Android logger", e);
		}

	}

	private void startLogCat() throws IOException {
		BaseDevice2 dev = (BaseDevice2) device;
		logCatReceiver = new LogCatReceiverTask(dev.getDevice().getIDevice());
		LogCatForwarder forwarder = new LogCatForwarder(this);
		logCatReceiver.addLogCatListener(forwarder);

		new LogCatReaderThread(this, dev.getDeviceName() + " LogCatReader").start();
		loggingActive.set(true);
	}

	void handleMessage(LogCatMessage message) {
		// When a tag filter was given, messages go only into the LogFilter's list and never reach
		// the ring buffer or its listeners.
		if (logFilter != null) {
			logFilter.accept(message);
		} else {
			append(DeviceLogs.formatMessage(message));
		}
	}

	public void close() {
		logCatReceiver.stop();
		loggingActive.set(false);
	}

	public boolean isRunning() {
		return loggingActive.get();
	}

	public LogFilter getFilter() {
		return logFilter;
	}

}
