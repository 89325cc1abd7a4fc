/*
 * Implements AndroidDevice by forwarding each operation, keyed by the serial number, to an
 * AndroidDevicesService on a remote agent at host:port. The service is created with a 120000
 * timeout and the secured flag. Raw ddmlib access is not offered: getSyncService and getIDevice
 * always throw. File transfer goes through the agent host. pushFile first uploads the local file
 * and then asks the service to push it to the device. pullFile asks the service to stage the
 * device file and then downloads it. Event capture is a pair of calls: start collecting, then read
 * the collected output.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.SyncService;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.FileDownloader;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class RemoteAndroidDevice implements AndroidDevice {

	private final String serialNumber;
	private final String host;
	private final int port;
	private final AndroidDevicesService service;
	private final boolean secured;

	public static Logger _log = Log4jConfigurator.getLogger(RemoteAndroidDevice.class);

	/**
	 * Null until the first isEmulator call. After that, the cached answer is returned without
	 * asking the service again.
	 */
	private AtomicBoolean emulatorFlag = null;

	public RemoteAndroidDevice(String host, int port, boolean secured, String serialNumber) {
		this.serialNumber = serialNumber;
		this.host = host;
		this.port = port;
		this.secured = secured;
		this.service = AgentManagementClientFactory.createAndroidService(host, port, 120000, secured);
	}

	@Override
	public String getDeviceSerialNumber() {
		return serialNumber;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public SyncService getSyncService() {
		throw new RuntimeException("*****Do not use");
	}

	@Override
	public IDevice getIDevice() {
		throw new RuntimeException("*****Do not use");
	}

	@Override
	public String getProperty(String property) {
		return service.getDeviceProperty(serialNumber, property);
	}

	@SuppressWarnings("resource")
	@Override
	@Deprecated
	public Map<String, String> getProperties() {
		return service.getProperties(serialNumber);
	}

	@Override
	public boolean isOnline() {
		return service.isOnline(serialNumber);
	}

	@Override
	public boolean isEmulator() {
		if (emulatorFlag == null) {
			boolean b = service.isEmulator(serialNumber);
			emulatorFlag = new AtomicBoolean(b);
		}
		return emulatorFlag.get();
	}

	@Override
	public boolean isOffline() {
		return service.isOffline(serialNumber);
	}

	@Override
	public String executeShell(String command, long timeout) {
		return service.executeShellCommand(serialNumber, command, timeout);
	}

	@Override
	public byte[] getScreenshot() {
		return service.getDeviceScreenshot(serialNumber);
	}

	@Override
	public void createForward(int local, int remote) {
		service.createForward(serialNumber, local, remote);
	}

	@Override
	public void removeForward(int local, int remote) {
		service.removeForward(serialNumber, local, remote);
	}

	@Override
	public void pushFile(String source, String destination) {
		// The upload uses a 300000 timeout. The value that upload returns identifies the staged
		// file for the service's push.
		UploadFileLogic execute = new UploadFileLogic(new File(source), host, port, 300000L, secured);
		service.pushFile(serialNumber, execute.upload(), destination);
	}

	@Override
	public void pullFile(String source, String destination) {
		String stringUrl = null;
		try {
			String fileName = service.pullFilePathToDHM(serialNumber, source);
			// The scheme is https when secured and http otherwise, followed by host, port and the
			// downloadAndroidFile path. The staged file name is appended without encoding.
			stringUrl = (secured ? "https://" : "http://") + host + ":" + port +
					"/remoting/downloadAndroidFile?fileName=" + fileName;
			FileDownloader.downloadFile(new URL(stringUrl), destination);
		} catch (Exception e) {
			// Failures are logged and then passed on to the caller.
			_log.error("Cannot download Android file from device host machine: " + stringUrl, e);
			// If pullFilePathToDHM itself fails, stringUrl is still null, so the message ends in
			// "null".
			throw new RuntimeException("Cannot download Android file from device host machine: " + stringUrl, e);
		}
	}

	@Override
	public void startEventCapture() {
		service.startCollectingDeviceEvents(serialNumber);
	}

	@Override
	public String readEventOutput() {
		return service.getCollectedDeviceEvents(serialNumber);
	}

}
