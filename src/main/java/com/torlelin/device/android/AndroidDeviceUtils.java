/*
 * Helpers that drive adb: running a command for an optional device serial, getting the UIAutomator
 * jar's MD5 locally and on the device, picking a local port unused on the device, and installing,
 * uninstalling and listing packages. Most report failure through their return value: null, an
 * error string or a partial list. execute, waitForFreePort and findFreePort throw instead.
 * uiAutomatorMd5Cache is static state shared by all callers and filled on the first successful
 * read.
 */
package com.torlelin.device.android;

import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.NoOpHandler;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jsystem.utils.FileUtils;

import org.apache.log4j.Logger;

public class AndroidDeviceUtils {

	private static Logger _log = Logger.getLogger(AndroidDeviceUtils.class);
	
	public static String execute(String adb,String serialNumber,long timeout,String... params) {
		File adbDir = new File(adb);
		String[] realParams;
		// The arguments become adb [-s serial] params. For example, serial "X" with params
		// {"devices"} gives {adb, "-s", "X", "devices"}; a null or empty serial leaves out the -s
		// pair.
		if (serialNumber != null && !serialNumber.isEmpty()) {
			realParams = new String[params.length + 3];
			System.arraycopy(params, 0, realParams, 3, params.length);
			realParams[0] = adb;
			realParams[1] = "-s";
			realParams[2] = serialNumber;
		} else {
			realParams = new String[params.length + 1];
			System.arraycopy(params, 0, realParams, 1, params.length);
			realParams[0] = adb;
	    }
		// Logs the first caller argument.
		_log.info("Execute: " + (params.length > 0 ? params[0] : ""));
		String res;
		try {
			// The parent folder of the adb path is passed along with the full argument list and
			// the timeout.
			res = InstrumentationUtils.executeCommand(adbDir.getParentFile(), timeout, realParams).result;
		} catch (IOException e) {
			throw new InternalException(e, "adb failed: " + e.getMessage(), InternalException.DEVICE_INTERACTION);
		}
		// Only the first line of the output is logged.
		_log.info("Execute Done: " + res.split("\n")[0]);
		return res;
	}
	
	/**
	 * Cache value originally received from bin\adb\UIAutomator.jar. We assume that path
	 * to bin folder and name of the jar file will remain the same. 
	 */
	private static String uiAutomatorMd5Cache = null;
	/**
	 * The same jar name is used under bin/adb in the working directory and under /data/local/tmp
	 * on the device.
	 */
	private static String uiAutomatorJarName = "UIAutomator.jar";
	
	/**
	 * @return - md5 of the local UIAutomator.jar, cached after it was first computed 
	 */
	public static String getLocalUiAutomatorMd5() {
		// A failed read returns null without caching, so the next call tries again. user.dir is
		// the JVM's current working directory.
		if (uiAutomatorMd5Cache == null) {
			String dirName = System.getProperty("user.dir");
			File binFile = new File(dirName, "bin");
			File adbFile = new File(binFile, "adb");
			File jarFile = new File(adbFile, uiAutomatorJarName);
			try {
			    uiAutomatorMd5Cache = FileUtils.getMD5(jarFile);
			} catch (Exception e) {
				return null;
		    }
		}
		return uiAutomatorMd5Cache;
	}

	/**
	 * @return MD5 of UiAutomator.jar on the device
	 */
	public static String getUiAutomatorMd5OnDevice(StringFormatter adbCommands) {
		String uiAutomatorMd5OnDevice = null;
		String output = null;
		try {
			// Runs md5 on the device's copy with a 1000 ms timeout and takes the first
			// whitespace-separated token as the hash.
			output = adbCommands.execute(1000, NoOpHandler.getInstance(),"shell","md5","/data/local/tmp/" + uiAutomatorJarName);
			uiAutomatorMd5OnDevice = output.split("\\s+")[0];
			// Removes one leading '0', so "0abc..." becomes "abc..."; any further leading zeros
			// stay.
			if(uiAutomatorMd5OnDevice.startsWith("0")){
				uiAutomatorMd5OnDevice = uiAutomatorMd5OnDevice.substring(1);
			}
		} catch(Exception e) {
			_log.error("Can't run uiautomator md5 on the device",e);
			uiAutomatorMd5OnDevice = null;
		}
		return uiAutomatorMd5OnDevice;
			
	}
	
	/**
	 * Looks for a free local port that does not appear in the device's netstat output.
	 * When range is set, the two following ports must not appear there either.
	 * 
	 * @return Available port for listening
	 */
	public static int waitForFreePort(StringFormatter adbCommands, boolean range) {
		// Holds the start time; the loop retries until 300000 ms, five minutes, have passed.
		long timeout = System.currentTimeMillis();
		String output = null;
		int freePort = -1;
		do {
			// The netstat output is fetched once and reused on every retry; the fetch is repeated
			// only while it keeps failing.
			if(output == null) {
				try {
					output = adbCommands.execute(30000, NoOpHandler.getInstance(),"shell","netstat","-an");
				} catch (RuntimeException e) {
					_log.error("Exception caught", e);
				}
			}
			// If no port can be bound, freePort keeps its previous value, initially -1, and is
			// still tested against the output.
			try {
				freePort = AndroidDeviceUtils.findFreePort();
			} catch (Exception e) {
				_log.warn("cannot find free port", e);
			}
			
			if (output != null) {
				// The test is a substring search over the whole output, so port 5037 is rejected
				// whenever any text contains "5037", such as "15037". With range set, ports p+1
				// and p+2 are tested the same way.
				if (!output.contains(String.valueOf(freePort))) {
					if (range) {
						if (!output.contains(String.valueOf((freePort + 1))) && !output.contains(String.valueOf((freePort + 2))))
							 return freePort;
					} else {
						return freePort;
					}
				}
			}

		} while (System.currentTimeMillis() - timeout < 300000);
		throw new InternalException(null,
				"findFreePort operation got timed-out",
				InternalException.OPERATION_FAILURE);
	}
	
	
	/**
	 * Binding port 0 lets the OS pick a free port, which is released at once so the caller can
	 * bind it.
	 */
	public static int findFreePort() throws IOException {
	    ServerSocket serverSocket = new ServerSocket(0);
	    int port = serverSocket.getLocalPort();
	    serverSocket.close();
	    return port;
	}
	
	public static String installApk(StringFormatter adbCommandRunner, String apkPath,boolean reinstall,Long timeout){
		
		String installResult = null;
		
		try{
			
			// A null timeout defaults to 240000 ms, four minutes.
			long installTimeout = timeout == null ? 240000L : timeout;
			if (reinstall) {
				// -r replaces an existing install and -d allows a version downgrade.
				installResult = adbCommandRunner.executeWithTimeout(installTimeout, new String[]{"install", "-d","-r", apkPath});
			}else{
				installResult = adbCommandRunner.executeWithTimeout(installTimeout, new String[]{"install", apkPath});
			}
			
			if (installResult == null) {
			    return "Failed to install application";
			}
			
			// null means success; any other return value is error text.
			if(installResult.contains("Success"))
				return null;
			
			// Extracts the bracketed key, so "Failure [INSTALL_FAILED_ALREADY_EXISTS]" gives
			// INSTALL_FAILED_ALREADY_EXISTS. Output with neither Success nor this pattern gets the
			// generic message.
			Pattern p = Pattern.compile("Failure\\s+\\[(.*)\\]");
			Matcher m = p.matcher(installResult);
			if(!m.find()){
				return "Failed to install application";
			}
			
			String errorKey = m.group(1);
			if (errorKey.contains("INSTALL_FAILED_VERSION_DOWNGRADE")) {
				errorKey += ". Version downgrade is allowed on debuggable packages only.";
			}
			
			_log.error("Got error when trying to install apk: " + errorKey);
			return errorKey;
		
		}catch (Exception ex){
			_log.error("Exception caught when trying to install apk: ", ex);
			return "Failed to install application " + ex.getMessage();
		}
		
	}



	public static String uninstallApk(StringFormatter adbCommandRunner,
			String bundleId, boolean isKeepData) {
		
		// A component such as "com.app/.Main" is cut to its package part "com.app".
		if (bundleId != null && bundleId.contains("/")) {
			bundleId = bundleId.split("/")[0];
		}
		
		String keepDataStr = "";
		
		if(!isKeepData) {
			keepDataStr = "-k ";
		}
		// The whole command is passed as a single shell argument, so the package name is
		// single-quoted within it.
		String command = "pm uninstall " + keepDataStr + shellQuote(bundleId);
		try {
			return adbCommandRunner.executeWithTimeout(60000,
					new String[]{"shell", command});
		} catch (Exception e) {
			_log.debug("adb shell pm uninstall command " + command + " failed", e);
			return "Failed to uninstall application " + e.getMessage();
		}
	}


	/**
	 * Wraps the value in single quotes and turns each embedded ' into '\'', which closes the
	 * quote, adds an escaped quote and reopens, so the device shell reads the value literally.
	 * null becomes a bare pair of quotes.
	 */
	private static String shellQuote(String value) {
		if (value == null) {
			return "''";
		}
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public static List<String> listInstalledPackages(StringFormatter adbCommandRunner,
			boolean showSystemApps) {
		String outputRaw = "";
		List<String> packageNames = new ArrayList<String>();
		try {
			// -f adds each package's APK path; -3 limits the list to third-party packages.
			if(showSystemApps) {
				outputRaw = adbCommandRunner.executeWithTimeout(10000,
						new String[]{"shell", "pm", "list", "packages", "-f"});
			} else {
				outputRaw = adbCommandRunner.executeWithTimeout(10000,
						new String[]{"shell", "pm", "list", "packages", "-f","-3"});

			}
		} catch (Exception e) {
			_log.error("Exception caught", e);
			return null;
		}
		try {
			// Each entry has the form package:/path/base.apk=com.name. Splitting on "package:"
			// leaves "/path/base.apk=com.name", and the text after the '=' is the name. Entries
			// whose path ends in test-1.apk are skipped.
			for(String entry : outputRaw.split("package:")) {
				if(entry.startsWith("/") && entry.indexOf('=') >= 0 && !entry.split("=")[0].endsWith("test-1.apk")) { 
					packageNames.add(entry.split("=")[1].trim());
				}
			}
		} catch (Exception e) {
			_log.error("Exception caught", e);
			// A parse failure returns the names collected so far.
			return packageNames;
		}
		return packageNames;
	}
	
	/**
	 * Command-line check: takes an optional serial and adb path, then prints the third-party
	 * packages found.
	 */
	public static void main(String argc[]) {
		String serial = argc.length > 0 ? argc[0] : "0112cde72a7ac86c";
		AdbCommandRunner runner = new AdbCommandRunner(serial, argc.length > 1 ? argc[1] : "C:\\workspace\\cloud-product\\experi-forward\\cloudagent-impl\\bin\\adb\\adb.exe");
		List<String> apps = listInstalledPackages(runner,false);
		System.out.println("Number of apps found: " + apps.size());
		for(String app : apps) {
			System.out.println("App: " + app);
		}
	}
}
