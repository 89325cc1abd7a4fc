/*
 * Locates and runs the IpOverUsbEnum command-line tool from the Windows Program Files folder,
 * captures what it prints, and extracts a device identifier from that text. The singleton instance
 * is used by first calling runIpOverUsbEnum and then passing its output to getDeviceSerialNumber
 * or hasPortMarkers. Each step records an outcome code in lastStatus, so that field reflects
 * whichever call ran last.
 */
package com.torlelin.device.wp.connectivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class WPConnectivityUtil implements Serializable {
	private Logger log=Logger.getLogger(WPConnectivityUtil.class);
	/**
	 * Built once at class load from the ProgramFiles environment variable, so a missing variable
	 * yields a path starting with "null".
	 */
	private final static String ipOverUsbPath=System.getenv("ProgramFiles")+"\\Common Files\\Microsoft Shared\\Phone Tools\\CoreCon\\11.0\\Bin\\IpOverUsbEnum.exe";	
	/**
	 * Outcome of the latest step: 1 no "Guid: " found, 2 exactly one found, 3 more than one found,
	 * 4 executable missing, 999 launch or read failed.
	 */
	private int lastStatus;
		
	private static WPConnectivityUtil instance=new WPConnectivityUtil();
	public static WPConnectivityUtil getInstance() {
	  return instance;	
	}
	
	/**
	 * Takes the text after the single "Guid: " marker up to the end of its line; returns null for
	 * null input, for no marker or for several markers. For "Guid: abc\r\n" on Windows it yields
	 * "abc".
	 */
	public String getDeviceSerialNumber(String enumOutput) {
		String serial=null;
		if (enumOutput!=null) {
			int serialStart=enumOutput.indexOf("Guid: ");
			int lastGuidStart=enumOutput.lastIndexOf("Guid: ");
			if (serialStart==-1) {
			    lastStatus=1;	
				return null;
			}
			if (serialStart!=lastGuidStart) {
				lastStatus=3;
				return null;
				
			}
			serialStart+="Guid: ".length();
			serial=enumOutput.substring(serialStart);
			// If no line separator follows the value, indexOf gives -1 and the substring below
			// throws.
			int serialEnd=serial.indexOf(System.getProperty("line.separator"));
			serial=serial.substring(0, serialEnd);
			lastStatus=2;
		}
		return serial;
	}

	/**
	 * True only when all three marker fragments appear somewhere in the output; null output gives
	 * false.
	 */
	private boolean hasPortMarkers(String enumOutput) {
		return enumOutput!=null && enumOutput.contains("eriCommands") &&
				enumOutput.contains("eriUI") && enumOutput.contains("eriCast"); 
		
	}
	/**
	 * Returns null and sets lastStatus to 4 when the executable is absent, or to 999 when
	 * launching or reading fails.
	 */
	public String runIpOverUsbEnum() {
		String out=null;
		File file=new File(ipOverUsbPath);
		if (file.exists()) {
			try {
				out=execAndRead(new String[] {ipOverUsbPath});
			} catch (IOException e) {
				lastStatus=999;
				log.warn("Cannot execute IpOverUsbEnum utility",e);
			}
		} else {
			lastStatus=4;
		}
        return out;		
	}
	/**
	 * Reads only standard output as UTF-8 and rejoins lines with "\r\n", so output read on Windows
	 * matches the separator that getDeviceSerialNumber searches for.
	 */
	private static String execAndRead(String[] cmd) throws IOException {
		Process proc = Runtime.getRuntime().exec(cmd);
		StringBuffer out = new StringBuffer();
		InputStream in = proc.getInputStream();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,
					"UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				out.append(line);
				out.append("\r\n");
			}
		} finally {
			in.close();
		}
		return out.toString();
	}

	
	boolean enabled;
	public static void main(String args[]) {
		WPConnectivityUtil connUtil=WPConnectivityUtil.getInstance();		
		String ipOverUsbOut=connUtil.runIpOverUsbEnum();		
		System.out.println(ipOverUsbOut);
		System.out.println("Are ports found: "+connUtil.hasPortMarkers(ipOverUsbOut));		
		System.out.println("Serial Number: "+connUtil.getDeviceSerialNumber(ipOverUsbOut));
	}
	
	{
		enabled=true;
	}
}
