/*
 * Reads serialized log lines from the agent socket until its owner requests a stop. Each line
 * becomes a ddmlib LogCatMessage that is passed to the owner.
 */
package com.torlelin.imagestudio.devicelog;

import com.android.ddmlib.Log;
import com.android.ddmlib.logcat.LogCatMessage;
import com.android.ddmlib.logcat.LogCatTimestamp;
import com.torlelin.cloudagent.api.LogLine;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

public class RemoteLogReaderThread extends Thread {
	protected Socket socket;

	final RemoteAndroidLogBuffer owner;

	public RemoteLogReaderThread(RemoteAndroidLogBuffer remoteAndroidLogBuffer, Socket loggingSocket) {
		this.owner = remoteAndroidLogBuffer;
		socket = loggingSocket;
	}

	@Override
	public void run() {
		Object obj = null;
		while (!owner.stopRequested.get()) {
			try {
				// A fresh ObjectInputStream is built for each object, and class resolution admits
				// only LogLine and java.lang classes. Any other type raises InvalidClassException,
				// which ends the thread through the IOException handler.
				obj = new ObjectInputStream(socket.getInputStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!name.equals(LogLine.class.getName()) && !name.startsWith("java.lang.")) {
							throw new InvalidClassException(name, "Unexpected class in log stream");
						}
						return super.resolveClass(desc);
					}
				}.readObject();
				if (obj != null) {
					LogLine logLine = (LogLine) obj;
					LogCatMessage message = new LogCatMessage(Log.LogLevel.getByString(logLine.severityLevel),
							logLine.pid, logLine.tid, logLine.appName, logLine.tag,
							LogCatTimestamp.fromString(logLine.timeStamp), logLine.message);
					owner.handleMessage(message);
					continue;
				}
				socket.close();
				return;
			} catch (IOException e) {
				// If stop was requested, expect an exception on this point
				if (owner.stopRequested.get()) {
					return;
				}

				owner._log.error("Logger reader exception", e);

				try {
					socket.close();
				} catch (IOException e1) {
				}
				return;
			} catch (Exception e) {
				owner._log.error("Exception caught", e);
			}
		}
	}
}
