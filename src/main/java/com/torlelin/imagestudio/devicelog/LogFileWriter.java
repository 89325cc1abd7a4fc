/*
 * Streams one device's log to a text file. A static map keeps at most one writer per device; start
 * creates or reuses that writer and opens the file, and the writer builds a LogBuffer of size 1
 * whose appends call write. Writing ends through stop, through a new start, on a write error, or
 * on a device status other than Open or Ready. Each of these appends an end line with the reason.
 */
package com.torlelin.imagestudio.devicelog;

import com.torlelin.device.BaseDevice2;
import com.torlelin.device.BaseIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoProvider;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.IosLogCollector;
import com.torlelin.imagestudio.LogEntry;
import com.torlelin.imagestudio.model.DateUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LogFileWriter implements DeviceListener {

	private File logFile = null;

	private LogBuffer logBuffer = null;

	private BufferedWriter writer;

	private LogEntry lastWritten = null;

	private Device device;

	private boolean running = false;

	private Logger _log = Logger.getLogger(LogFileWriter.class);

	public static String STOP_MESSAGE = "Stop logging device";

	/**
	 * Entries are added by start and removed only by stopWriting. A writer stopped by a status
	 * event or an error therefore stays here and is reused by the next start.
	 */
	private static Map<Device, LogFileWriter> activeWriters = Collections.synchronizedMap(new HashMap<Device, LogFileWriter>());

	private LogFileWriter(Device device) {
		this.device = device;
	}

	protected static LogFileWriter getWriter(Device dev) {
		if (activeWriters.containsKey(dev)) {
			return activeWriters.get(dev);
		}
		return null;
	}

	public static String start(Device device, String filename, boolean append) {
		// Locking on the device keeps a concurrent start and stopWriting for the same device from
		// interleaving their map updates.
		synchronized (device) {
			if (!activeWriters.containsKey(device)) {
				activeWriters.put(device, new LogFileWriter(device));
			}

			return activeWriters.get(device).startWriting(filename, append);
		}

	}

	private String startWriting(String filename, boolean append) {
		// Restarting closes the current file with an end line before the new one is opened.
		if (running) {
			stopWithReason("Logging restarted to a new file");
		}
		if (!device.getDeviceType().equals(DeviceType.ANDROID) && !device.getDeviceType().equals(DeviceType.IOS_APP)) {
			_log.error("Device type is not supported");
			return null;
		}
		logFile = new File(filename);
		// A directory path gets a file named after the device model inside it.
		if (logFile.isDirectory()) {
			logFile = new File(logFile, device.getModelName());
		}
		if (logFile.exists() && !append) {
			_log.info("Overwriting file " + filename);
			logFile.delete();
		}
		try {
			// The file is always opened for appending; overwriting works by deleting it first.
			writer = new BufferedWriter(new FileWriter(logFile, true));
		} catch (Exception e) {
			_log.error("failed to create file", e);
			return null;
		}

		try {
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/YYYY HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			String segText;
			if (append) {
				segText = "\nAppended";
			} else {
				segText = "Created ";
			}
			writer.write(segText + "log file on: " + dateFormat.format(cal.getTime()).toString() + "\n");
			writer.write(DeviceInfoProvider.getInstance().getGenericInfo(device).toString());
			writer.newLine();
		} catch (Exception e) {
			_log.error("failed to write to file", e);
			try {
				writer.close();
			} catch (Exception e1) {
			}
			return null;
		}
		if (device.getDeviceType().equals(DeviceType.IOS_APP)) {
			logBuffer = new IosLogCollector(1, (BaseIosDevice) device);
		} else if (device.getDeviceType().equals(DeviceType.ANDROID)) {
			logBuffer = DeviceLogs.createLogBuffer(1, (BaseDevice2) device, null);
		}
		// The buffer is marked for file output before running is set, so write ignores any entry
		// that arrives in between.
		logBuffer.setWriting(true);
		running = true;
		DeviceManager.getInstance().addListener(this);
		_log.info("Started writing log from device " + device.getFullName() + " to file " + logFile.getAbsolutePath());
		return logFile.getAbsolutePath();
	}

	protected void write() {
		if (!running) {
			return;
		}
		// With bufferSize 1, writeIndex is always 0 after an append, so row 1 maps to entries[1 -
		// 1 + 0], the single slot just written.
		LogEntry entry = (LogEntry) logBuffer.getListModel().getElementAt(1);
		try {
			// Empty entries and a repeat of lastWritten are skipped, so one entry is not written
			// twice.
			if (entry == null || entry.toString().isEmpty() || entry.equals(lastWritten)) {
				return;
			}
			writer.write(entry + "\n");
			lastWritten = entry;
		} catch (Exception e) {
			_log.error("failed to write to file", e);
			stopWithReason("Unexpected error (see SeeTest log for more information)");
		}

	}

	public static String stop(Device device) {
		return stopWriting(device, STOP_MESSAGE);
	}

	public static String stopWriting(Device device, String message) {
		String file = null;
		synchronized (device) {
			if (activeWriters.containsKey(device)) {
				file = activeWriters.get(device).stopWithReason(message);
				activeWriters.remove(device);
			} else if (message.equals(STOP_MESSAGE)) {
				Logger.getLogger(LogFileWriter.class).info("Cannot stop logging: Already stopped");
			}
		}

		return file;

	}

	private String stopWithReason(String message) {
		// Only the first stop after a start does the work; later calls return null.
		if (running) {
			running = false;
			String filename = logFile.getAbsolutePath();
			DeviceManager.getInstance().removeListener(this);
			// Closing the buffer ends the device log source feeding this file.
			logBuffer.close();
			try {
				writer.newLine();
				writer.write(DateUtils.currentTimestamp() + ": End Log: " + message);
			} catch (Exception e) {
				_log.error("Error finishing log from device " + device.getFullName() + " to file " + filename, e);
			}
			try {
				writer.close();
			} catch (Exception e) {
				_log.error("Error finishing log from device " + device.getFullName() + " to file " + filename, e);
				return filename;
			}

			_log.info("Stopped writing log from device " + device.getFullName() + " to file " + filename);
			return filename;
		} else {
			return null;
		}
	}

	@Override
	public void onStart(Device dev) {
		
	}

	@Override
	public void onRestart(Device d) {

	}

	@Override
	public void onEvent(Device dev, DeviceStatus status) {
		
		// Any status of this device other than Open or Ready ends writing, with the new status
		// label as the reason.
		if (dev.equals(device) && (!status.equals(DeviceStatus.Open) && !status.equals(DeviceStatus.Ready))) {
			stopWithReason("Device status has changed, the status is now " + status.getLabel());
		}

	}

	@Override
	public void onError(Device dev) {

	}

	@Override
	public void onStop(Device dev) {

	}

}
