/*
 * Installs, launches, stops, uninstalls and lists apps on a simulator by running simctl commands
 * with shell-quoted arguments, and treats unexpected command output as failure. App metadata comes
 * from each bundle's Info.plist through readAppInfo, which both installApp and the directory scan
 * use. Listing scans the device's app container folder on every call. When asked, it also adds
 * system apps from the SDK, which are scanned once and cached per instance under a lock.
 */
package com.torlelin.ios.simulator;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.ios.AppInfoParser;
import com.torlelin.device.ios.SimulatorApp;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.AtomicFlag;
import com.torlelin.utils.CompiledRegex;
import com.torlelin.utils.ShellCommands;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class SimulatorApplications implements SimulatorAppOperations {

    private static final Logger log = Logger.getLogger(SimulatorApplications.class);
    
    /**
     * Holds the system app list after the first request that asks for it; it is null until then
     * and is written once, under the lock in listApps.
     */
    private AtomicFlag<List<SimulatorApp>> applicationListCache = new AtomicFlag<>();
    
	public SimulatorApplications() {
	}

	@Override
	public SimulatorApp installApp(Simulator simulator, File app, Map options) {
		// Reading the bundle first means a path not ending in .app, or an unreadable Info.plist,
		// throws before simctl is ever run.
		SimulatorApp appInfo = readAppInfo(app);
		String output = ShellCommands.runCommand("xcrun simctl install " + quoteArgument(simulator.getSerialNumber()) + " " + quoteArgument(app.getAbsolutePath()));
		// Any output other than whitespace counts as failure, and the command output becomes the
		// exception message.
		if (!output.trim().isEmpty()){
			throw new InternalException(null, "Something was wrong when installing application: \n" + output,
					InternalException.OPERATION_FAILURE);
		}
		return appInfo;
	}

	@Override
	public void launchApp(Simulator simulator, String bundleId, Map options) {
		String output = ShellCommands.runCommand("xcrun simctl launch " + quoteArgument(simulator.getSerialNumber()) + " " + quoteArgument(bundleId));
		// simctl prints "<bundle id>: <pid>" when the application started.
		if (!output.trim().startsWith(bundleId + ":")) {
			throw new InternalException(null, "Something was wrong when launching application: \n" + output,
					InternalException.OPERATION_FAILURE);
		}
	}

	@Override
	public void stopApp(Simulator simulator, String appUid, Map options) {
		String output = ShellCommands.runCommand("xcrun simctl terminate " + quoteArgument(simulator.getSerialNumber()) + " " + quoteArgument(appUid));
		// Here the output is not trimmed, so even a lone newline is treated as failure.
		if (!output.isEmpty()){
			throw new InternalException(null, "Something was wrong when terminating application: \n" + output,
					InternalException.OPERATION_FAILURE);
		}
	}

	@Override
	public void uninstallApp(Simulator simulator, String appUid, Map options) {
		String output = ShellCommands.runCommand("xcrun simctl uninstall " + quoteArgument(simulator.getSerialNumber()) + " " + quoteArgument(appUid));
		if (!output.trim().isEmpty()){
			throw new InternalException(null, "Something was wrong when uninstalling application: \n" + output,
					InternalException.OPERATION_FAILURE);
		}
	}

	@Override
	public List<SimulatorApp> listApps(Simulator simulator, Map options) {
 
		// User-installed apps live under the device's data folder, keyed by serial number; a
		// missing folder just yields no user apps.
		File applicationsFolder = new File(IosSimulatorControl.HOME_DIR, simulator.getSerialNumber() + "/data/Containers/Bundle/Application/");
		final List result = new LinkedList();
		
		if (applicationsFolder.isDirectory()) {
			result.addAll(scanApplicationDirectory(applicationsFolder));
		}
		
		// The identity check passes only for the Boolean.TRUE instance, which is what an autoboxed
		// true value is.
		if (options != null &&
			Boolean.TRUE == options.get("LIST_SYSTEM_APPLICATIONS")) {
			// Double-checked: the unlocked read skips the lock once the cache is filled, and the
			// second read inside stops two threads that both saw null from scanning twice.
			if (applicationListCache.get() == null) {
				synchronized(this) {
					if (applicationListCache.get() == null) {
						String baseDir = IosSimulatorControl.getDeveloperDir();
						final File sdkRoot = new File(baseDir + "/Platforms/iPhoneSimulator.platform/Developer/SDKs/iPhoneSimulator.sdk/Applications");
						final File coreServices = new File(baseDir + "/Platforms/iPhoneSimulator.platform/Developer/SDKs/iPhoneSimulator.sdk/System/Library/CoreServices");
						
						// The list is filled before it is published, so other threads only ever
						// see it complete.
						final List<SimulatorApp> systemApps = new LinkedList<>();
						if (sdkRoot.isDirectory()) {
							systemApps.addAll(scanApplicationDirectory(sdkRoot));
						}
						if (coreServices.isDirectory()) {
							systemApps.addAll(scanApplicationDirectory(coreServices));
						}
						applicationListCache.set(systemApps);
					}
				}
			}
			// Cached entries are copied into a new result, so callers never receive the cache list
			// itself.
			result.addAll(applicationListCache.get());
		}
			
		return result;
	}
	
	/**
	 * Accepts two layouts per entry: a UUID-named container holding a .app bundle, or a .app
	 * directory placed directly in the folder; anything else is skipped.
	 */
	private List<SimulatorApp> scanApplicationDirectory(File appsFolder) {
		if (appsFolder == null) {
			return Collections.emptyList();
		}
		
		final List<SimulatorApp> result = new ArrayList<>(appsFolder.list().length);
		for (String bundleContainer : appsFolder.list()) {
			try {
				File bundleFolder;
				File appFolder = new File(appsFolder, bundleContainer);
				
				// a folder named by a UUID holds the .app bundle inside it
				if (CompiledRegex.of("^[A-F0-9]{8}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{12}$").matcher(bundleContainer).find()) {
					// Takes the first .app found; if there is none, the index throws and the catch
					// below logs the entry and moves on.
					File[] bundleFile = appFolder.listFiles((candidate) -> candidate.getName().endsWith(".app"));
					bundleFolder = bundleFile[0];
				} else if (appFolder.isDirectory() && appFolder.getName().endsWith(".app")) {
					bundleFolder = appFolder;
				} else {
					continue;
				}
				
				result.add(readAppInfo(bundleFolder));
			} catch (Exception e) {
				log.error("Could not create application info for: " + appsFolder.getAbsolutePath() + "/" + bundleContainer, e);
			}
		}
		
		return result;
	}

	/**
	 * Wraps the value in single quotes for the shell and turns each embedded quote into '\'' so
	 * that O'Neil becomes 'O'\''Neil'; a null value becomes the quoted text null.
	 */
	private static String quoteArgument(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	@SneakyThrows
	public static SimulatorApp readAppInfo(File app){
		String path = app.getAbsolutePath();
		// Only paths ending in .app are accepted, and other paths are rejected before Info.plist
		// is read.
		if (!path.endsWith(".app")){
			throw new InternalException(null, "Application folder must be prefixed with .app",
					InternalException.USER_INPUT_ERROR);
		}
		final NSDictionary info = (NSDictionary)PropertyListParser.parse(new File(app, "Info.plist"));
		// Path and a get-task-allow entitlement of 1 are added to the parsed dictionary before it
		// is handed to AppInfoParser.
		info.put("Path", new NSString(path));
		NSDictionary entitlements = new NSDictionary();
		entitlements.put("get-task-allow", new NSNumber(1));
		info.put("Entitlements", entitlements);
		List<SimulatorApp> appList = new ArrayList<SimulatorApp>(1);
		AppInfoParser.parseAppInfo(appList, info);
		// The first entry the parser placed in the list is returned.
		return appList.get(0);
	}

}
