/*
 * Runs the IpOverUsbEnum tool and parses its text output to find the serial of the one attached
 * phone. It also matches emulators against a device list and copies their IP addresses.
 * lastStatusCode on the shared instance records the result of the latest run and parse. Callers
 * must run getIpOverUsbOutput, then getDeviceSerialNumber, before reading getStatusCode.
 */
package com.torlelin.image.agent.wp.connectivity;

import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.device.wp.messages.WPDeviceMsg;
import com.torlelin.image.agent.wp.WPDevice;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.Platform2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class WPConnectivityUtil {
	private static Logger log = Log4jConfigurator.getLogger(WPConnectivityUtil.class);

	private static final String ipOverUsbEnumPath = System.getenv("ProgramFiles") + ""
			+ "\\Common Files\\Microsoft Shared\\Phone Tools" + "\\CoreCon\\11.0\\Bin\\IpOverUsbEnum.exe";

	/**
	 * Set to 4 or 999 only on tool failure, and to 1, 2 or 3 only when the parser gets non-null
	 * output, so a failure code survives the following parse of null.
	 */
	private int lastStatusCode;

	private static WPConnectivityUtil instance = new WPConnectivityUtil();

	public static WPConnectivityUtil getInstance() {
		return instance;
	}

	public String getDeviceSerialNumber(String ipOverUsbOutput) {
		String retValue = null;

		if (ipOverUsbOutput != null) {
			// Comparing the first and last match tells none (1), exactly one (2) or several (3)
			// apart.
			int begin = ipOverUsbOutput.indexOf("Guid: ");
			int end = ipOverUsbOutput.lastIndexOf("Guid: ");
			if (begin == -1) {
				lastStatusCode = 1;
			} else if (begin != end) {
				lastStatusCode = 3;
			} else {
				// Example: "Guid: abc\r\nName..." gives "abc"; execute ends every line with \r\n,
				// and the cut is made at the system line separator.
				retValue = ipOverUsbOutput.substring(begin + "Guid: ".length());
				retValue = retValue.substring(0, retValue.indexOf(System.getProperty("line.separator")));
				lastStatusCode = 2;
			}
		}

		return retValue;
	}

	private boolean isEriOutput(String ipOverUsbOutput) {
		if (ipOverUsbOutput != null) {
			// All three markers must be present; missing any one yields false.
			return ipOverUsbOutput.contains("eriCommands") && ipOverUsbOutput.contains("eriUI")
					&& ipOverUsbOutput.contains("eriCast");
		}

		return false;

	}

	/**
	 * On macOS it answers false without running the tool; otherwise it needs exactly one Guid and
	 * no eri markers.
	 */
	public boolean isDeviceConnected() {

		if (Platform2.isOsx()) {
			return false;
		}
		String ipOverUsbOutput = getIpOverUsbOutput();
		String serialNumber = getDeviceSerialNumber(ipOverUsbOutput);
		return serialNumber != null && !isEriOutput(ipOverUsbOutput);
	}

	public String getIpOverUsbOutput() {
		String output = null;
		// A missing tool returns null without running anything.
		if (new File(ipOverUsbEnumPath).exists()) {
			try {
				output = execute(new String[] { ipOverUsbEnumPath });
			} catch (IOException e) {
				lastStatusCode = 999;
				log.warn("Cannot execute IpOverUsbEnum utility", e);
			}
		} else {
			lastStatusCode = 4;
		}

		return output;
	}

	/**
	 * Returns true only for the first entry whose id matches the device's WP identifier when it
	 * has a status and more than 5000 ms on time. Example: 5000 gives false and 5001 gives true.
	 * It copies element 0 of the switch and other IP arrays, and any exception, such as from a
	 * null list or an empty array, gives false.
	 */
	public boolean updateDeviceIps(WPDevice deviceController, WPDeviceListMsg devices) {
		boolean res = false;
		try {
			for (WPDeviceMsg wpDevice : devices.getDevices()) {
				if(wpDevice.getId().equals(deviceController.getDeviceInfo().getWpIdentifier())) {
					if ((wpDevice.getStatus() != null) && (wpDevice.getStatus().getMsOnTime() > 5000)) {
						deviceController.getDeviceInfo().setSwitchIp(wpDevice.getStatus().getSwitchIPs()[0]);
						deviceController.getDeviceInfo().setOtherIp(wpDevice.getStatus().getOtherIPs()[0]);
						res = true;
					} else {
						res = false;
					}
					break;
				}
			}
		} catch (Exception e) {
			res = false;

		}
		return res;
	}

	/**
	 * Reads standard output as UTF-8 to end of stream and rejoins the lines with \r\n; the stream
	 * is closed even if reading throws.
	 */
	private static String execute(String[] cmd) throws IOException {
		Process process = Runtime.getRuntime().exec(cmd);

		StringBuffer outputBuffer = new StringBuffer();
		InputStream isTemp = process.getInputStream();
		try {
			BufferedReader outputReader = new BufferedReader(new InputStreamReader(isTemp, "UTF-8"));
			String line;

			while ((line = outputReader.readLine()) != null) {
				outputBuffer.append(line);
				outputBuffer.append("\r\n");
			}

		} finally {
			isTemp.close();
		}

		return outputBuffer.toString();
	}

	public int getStatusCode() {
		return lastStatusCode;
	}

	/**
	 * Manual check that prints the raw tool output, the eri-marker result and the parsed serial.
	 */
	public static void main(String[] args) {
		WPConnectivityUtil test = WPConnectivityUtil.getInstance();
		String s = test.getIpOverUsbOutput();
		System.out.println(s);
		System.out.println("Are ports found: " + test.isEriOutput(s));
		System.out.println("Serial Number: " + test.getDeviceSerialNumber(s));
	}

}
