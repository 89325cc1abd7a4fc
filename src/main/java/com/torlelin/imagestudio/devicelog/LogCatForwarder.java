/*
 * Passes each message of a ddmlib logcat batch, in order, to its owner's handleMessage.
 */
package com.torlelin.imagestudio.devicelog;

import com.android.ddmlib.logcat.LogCatListener;
import com.android.ddmlib.logcat.LogCatMessage;

import java.util.List;

class LogCatForwarder implements LogCatListener {
	final LocalAndroidLogBuffer owner;

	LogCatForwarder(LocalAndroidLogBuffer owner) {
		this.owner = owner;
	}

	public void log(List<LogCatMessage> messages) {
		for (LogCatMessage msg : messages) {
			owner.handleMessage(msg);
		}
	}
}
