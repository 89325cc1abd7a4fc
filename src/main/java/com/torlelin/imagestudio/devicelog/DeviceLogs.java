/*
 * Picks which LogBuffer implementation reads an Android device's logcat, and turns raw logcat
 * messages into display LogEntry lines. Each line can also be echoed into the application log when
 * the project setting asks for it.
 */
package com.torlelin.imagestudio.devicelog;

import com.android.ddmlib.logcat.LogCatMessage;
import com.torlelin.device.BaseDevice2;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.imagestudio.LogEntry;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.logging.Log4jConfigurator;

import org.apache.log4j.Logger;

public class DeviceLogs {
	public static Logger _log = Log4jConfigurator.getLogger(DeviceLogs.class);

	public static LogBuffer createLogBuffer(int limit, BaseDevice2 dev,
			String filter) {
		LogBuffer buffer;
		// A remote device gets the agent-streamed buffer only when an agent connection exists and
		// reports a version above 9.3. Every other case reads logcat locally.
		if (dev.getDeviceInfo().isRemote()) {
			AgentConnection conn = BaseDevice2.getAgentConnection(dev
					.getDeviceInfo());
			if (conn != null && conn.isVersionAbove9_3()) {
				buffer = new RemoteAndroidLogBuffer(dev, limit, filter);
			} else {
				buffer = new LocalAndroidLogBuffer(dev, limit, filter);
			}
		} else {
			buffer = new LocalAndroidLogBuffer(dev, limit, filter);
		}
		return buffer;
	}

	public static LogEntry formatMessage(LogCatMessage msg) {
		StringBuffer buffer = new StringBuffer();

		String time = msg.getTimestamp().toString();
		// drop the leading date part of the logcat time stamp
		if (time.length() > 7 && time.charAt(5) == ' ') {
			buffer.append(time.substring(6));
		} else {
			buffer.append(time);
		}
		buffer.append(": ");
		// The line reads: time, colon, priority letter, slash, tag, pid in parentheses, then the
		// message text. The entry also keeps the numeric priority, which LogBuffer's severity
		// filter compares.
		buffer.append(msg.getLogLevel().getPriorityLetter());
		buffer.append("/");
		buffer.append(msg.getTag());
		buffer.append("(");
		buffer.append(msg.getPid());
		buffer.append("):");
		buffer.append(msg.getMessage());
		LogEntry logEntry = new LogEntry(buffer.toString(),
				msg.getLogLevel().getPriority());
		AppConfiguration config = AppConfiguration.getInstance();
		if (config.getBoolean(ProjectProperty.PRINT_DEVICE_LOG_INTO_APP_LOG)) {
			_log.info(logEntry);
		}
		return logEntry;
	}

}
