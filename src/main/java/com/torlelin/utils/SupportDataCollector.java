/*
 * Gathers diagnostics into one zip. It fills a temporary folder with an information file and, as
 * requested, a screenshot, device log, displayed HTML, crash reports, cloud downloads, local log
 * files, settings, the app file and the project, then zips that folder to the requested path and
 * empties it. Most gathering steps catch their own failures and append a line to a .log file
 * inside the temp folder, so the failure travels in the zip and later steps still run. The
 * optional progress monitor receives rising step numbers up to 10.
 */
package com.torlelin.utils;

import com.torlelin.application.StudioConfig;
import com.torlelin.image.agent.InternalException;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfoProvider;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.ios.ExperideviceLibrary;
import com.torlelin.imagestudio.ServerConfig;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.licenseutil.LicenseManager2;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.recorder.ScreenshotFactory;
import com.torlelin.settings.ProductSettings;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import jsystem.utils.TimeUtils;

import lombok.SneakyThrows;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.python.jline.internal.Log;

public abstract class SupportDataCollector {

	protected static final Logger _log = Logger.getLogger(SupportDataCollector.class);

	/**
	 * Lombok's SneakyThrows lets checked exceptions from unguarded calls, such as creating the
	 * temp folder or the error log file, leave without a throws clause. Device may be null; the
	 * boolean flags select the optional parts.
	 */
	@SneakyThrows
	public static void collectSupportData(boolean currentProject, File fileName, File appFilePath, Device device, String scenario, String expectedResults, String actualResults, ProgressMonitor2 monitor, boolean collectAgentCloudData, boolean allLogFiles, boolean addDeviceLog, boolean getHtml) {

		// With no monitor every setProgress call below is skipped.
		boolean useProgressMonitor = false;
		if (monitor != null) useProgressMonitor = true;

		File tempFolder = FileUtils.createTempDirectory();

		String productAndVersion = StudioConfig.pname + StudioConfig.getModeText() + " v" + LicenseManager3.getCurrentLicense().getVersion();
		String OS = System.getProperty("os.name");
		File appPropFile = new File(ProductSettings.getConfigFile(), "app.properties");
		File dir = ProjectManager.getInstance().getCurrentProject().getDirectory();
		File logsDir = ProductSettings.getConfigFile();
		String deviceLog = null;
		String html = null;
		// Timestamped path under the project's support folder with colons replaced by underscores;
		// it serves only as the screenshot target and is deleted in manual mode.
		File zipFile = new File(new File(dir, "support"), TimeUtils.convertLongToDateString(System.currentTimeMillis()).replaceAll(":", "_") + ".zip");
		File screenshotFile = zipFile;
		// Error log for this run, created up front so each later append has a file to write to.
		File logFileName = new File(tempFolder, ".log");
		logFileName.createNewFile();

		
		// Screen, device log and HTML come only from a streaming device; remote agent logs are
		// fetched only when the device log is also requested.
		if(device != null && device.isStreaming()) {
			screenshotFile = captureScreen(device, monitor, useProgressMonitor, zipFile, logFileName);
			if(addDeviceLog) {
				deviceLog = getDeviceLog(device, monitor, useProgressMonitor, logFileName);
				if (device.getDeviceInfo().isRemote()) {
					downloadCloudAgentLogs(device, monitor, useProgressMonitor, tempFolder, allLogFiles);	
				}
			}if(getHtml) {
				html = getDisplayedHtml(device, monitor, useProgressMonitor, logFileName);
			}
		}
		
		if (collectAgentCloudData) {
			downloadCloudServerLogs(monitor,  useProgressMonitor, tempFolder, allLogFiles);
		}

		// Called even with a null device; the method itself checks for one.
		downloadCrashReports(device, tempFolder);

		if (useProgressMonitor) monitor.setProgress(4,  Resources.getString("collect.Support.Progress.message3"));
		// Looked up for every call, but written to the info file only when a device is given.
		DeviceGenericInfo deviceInfo = DeviceInfoProvider.getInstance().getGenericInfo(device);

		String infoFileText = "";
		infoFileText += "SeeTest Version: " + productAndVersion + "\n\n";
		infoFileText += "Operating System: " + OS + "\n\n";
		if(device != null) infoFileText += deviceInfo.toString() + "\n";
		infoFileText += "Date: " + new Date();

		infoFileText += "Supported Features:\n";
		// Each feature enabled in the license is listed followed by ", ", e.g. two features give
		// "A, B, ".
		for(LicenseFeature feature: LicenseFeature.values()) {

			if (LicenseManager2.getInstance().getFeatures().contains(feature))
				infoFileText += feature.name() + ", ";
		}
		
		infoFileText += "\n\n";
		infoFileText += "Scenario: "+ scenario + "\n\n";
		infoFileText += "Expected Results: " + expectedResults + "\n\n";
		infoFileText += "Actual Results: " + actualResults;

		File infoFile = new File(tempFolder, "information.txt");
		try {


			infoFile.createNewFile();
			// writeLines ends each piece with the platform line separator, so the file gets native
			// line endings.
			org.apache.commons.io.FileUtils.writeLines(infoFile, Arrays.asList(infoFileText.split("\n")));
		} catch (Exception e) {
			_log.error("Can't write info file", e);
			jsystem.utils.FileUtils.append(logFileName.getAbsolutePath(), "Error writing info file: " + e.getMessage() + "\n");
		}

		//writing log file
		if(deviceLog!=null && !deviceLog.isEmpty()) {
			// Written only when a non-empty log was obtained.
			File deviceLogFileName = new File(tempFolder, "device.log");
			try {
				deviceLogFileName.createNewFile();
				org.apache.commons.io.FileUtils.writeStringToFile(deviceLogFileName, deviceLog);
			} catch (Exception e) {
				_log.error("Can't write log file", e);
				jsystem.utils.FileUtils.append(logFileName.getAbsolutePath(), "Error writing device log file: " + e.getMessage() + "\n");
			}
		}

		//writing html file
		if(html!=null && !html.isEmpty()) {
			File htmlFileName = new File(tempFolder, "displayedPage.html");
			try {
				htmlFileName.createNewFile();
				org.apache.commons.io.FileUtils.writeStringToFile(htmlFileName, html);
			} catch (Exception e) {
				_log.error("Can't write log file", e);
				jsystem.utils.FileUtils.append(logFileName.getAbsolutePath(), "Error writing device log file: " + e.getMessage() + "\n");
			}
		}
		// One try covers all copies, so a failure such as a missing app.properties skips the app
		// file and project copies that follow.
		try {
			//COPY TO SUPPORT FOLDER
			if (useProgressMonitor) monitor.setProgress(5, Resources.getString("collect.Support.Progress.message4", "Log files"));
			IOFileFilter fileFilters;
			// Accepts regular files whose name ends in .log or starts with the product name;
			// rejecting directories also keeps copyDirectory from descending into subfolders.
			IOFileFilter filter = FileFilterUtils.suffixFileFilter(".log");
			IOFileFilter versionedFile = FileFilterUtils.prefixFileFilter(StudioConfig.pname);
			fileFilters = FileFilterUtils.or(versionedFile, filter);
			fileFilters = FileFilterUtils.and(FileFileFilter.FILE, fileFilters);
			if (allLogFiles) {
				// Matches dated logs like pname + "2-3" + ".log"; at least one digit, comma or
				// hyphen is required, so plain pname + ".log" still goes through the general
				// filter.
				RegexFileFilter dateFilter = new RegexFileFilter("^" + StudioConfig.pname + "[0-9,-]+\\.log$");
				File[] dateVersions = logsDir.listFiles((java.io.FileFilter) dateFilter);
				File newest = null;
				File secondNewest = null;
				LastModifiedFileComparator lmfc = new LastModifiedFileComparator();
				if (dateVersions != null) {
					// One pass keeps the two most recently modified files. Times 5, 9, 7 give
					// newest 5; then 9 is newer, so second 5 and newest 9; then 7 beats second 5,
					// so the result is 9 and 7.
					for (File version : dateVersions) {
						if (newest == null) newest = version;
						else if (lmfc.compare(newest, version) < 0) {
							secondNewest = newest;
							newest = version;
						} else if (secondNewest == null || lmfc.compare(secondNewest, version) < 0) secondNewest = version;
					}
				}
				if (newest != null) {
					org.apache.commons.io.FileUtils.copyFileToDirectory(newest, tempFolder);
					// The second newest is added only when the newest is under 2 * 1024 * 1024 =
					// 2,097,152 bytes.
					if (org.apache.commons.io.FileUtils.sizeOf(newest) < (2 * 1024 * 1024) && secondNewest != null) org.apache.commons.io.FileUtils.copyFileToDirectory(secondNewest, tempFolder);
				}
				// Dated logs are excluded from the bulk copy so only the two picked above are
				// included.
				fileFilters = FileFilterUtils.and(FileFilterUtils.notFileFilter(dateFilter), fileFilters);
			}
			// The true flag keeps the original modification dates on the copies.
			org.apache.commons.io.FileUtils.copyDirectory(logsDir, tempFolder, fileFilters, true);
			if (useProgressMonitor) monitor.setProgress(6, Resources.getString("collect.Support.Progress.message4", appPropFile.getName()));

			com.torlelin.imagestudio.model.FileUtils.copyFile(appPropFile, new File(tempFolder, appPropFile.getName()));


			if (appFilePath != null) {

				if (useProgressMonitor) monitor.setProgress(7, Resources.getString("collect.Support.Progress.message4", appFilePath.getName()));
				// The "app_" prefix keeps the app file apart from the log and settings files.
				com.torlelin.imagestudio.model.FileUtils.copyFile(appFilePath, new File(tempFolder, "app_" + appFilePath.getName()));
			}

			if (currentProject) {

				if (useProgressMonitor) monitor.setProgress(8, Resources.getString("collect.Support.Progress.message4", dir.getName()));
				org.apache.commons.io.FileUtils.copyDirectory(dir, new File(tempFolder, "proj_dir_" + dir.getName()));
				// The copied project loses its scenes folder; the original is untouched.
				org.apache.commons.io.FileUtils.deleteDirectory(new File(new File(tempFolder, "proj_dir_" + dir.getName()), "scenes"));
			}

			if (useProgressMonitor) monitor.setProgress(9, Resources.getString("collect.Support.Progress.message5"));

		} catch (Exception e) {
			_log.error("Can't copy files", e);
			jsystem.utils.FileUtils.append(logFileName.getAbsolutePath(), "Error copying files: " + e.getMessage() + "\n");

		}
		//ZIP
		try {
			if (useProgressMonitor) monitor.setProgress(10, Resources.getString("collect.Support.Progress.message6"));
			// A path not ending in .zip is taken as a folder and gets a generated file name.
			if(!fileName.getName().endsWith(".zip")) fileName = new File(fileName, generateZipName());
			com.torlelin.imagestudio.model.FileUtils.zip(tempFolder, fileName);
			// Because screenshotFile starts as zipFile, this cleanup targets that path even when
			// no screenshot was taken.
			if(StudioConfig.manualMode && screenshotFile != null) {
				screenshotFile.delete();
				(new File(screenshotFile.getAbsolutePath() + ".properties")).delete();
				(new File(screenshotFile.getAbsolutePath() + ".dump.xml")).delete();
				zipFile.delete();
			}
		} catch (Exception e) {
			_log.error("Can't zip or delete files", e);
			jsystem.utils.FileUtils.append(logFileName.getAbsolutePath(), "Error zipping and cleaning up: " + e.getMessage() + "\n");

		}finally {
			// Runs whether zipping succeeded or not.
			deleteDirectory(tempFolder);
		}


	}

	/**
	 * Deletes the folder's children but not the folder itself; a null entry does nothing, and a
	 * child that cannot be deleted is logged and scheduled for deletion when the JVM exits.
	 */
	private static void deleteDirectory(File entry) {

		if (null == entry)
			return;

		Arrays.stream(entry.listFiles())
		.forEach(file -> {

			try {
				org.apache.commons.io.FileUtils.forceDelete(file);
			} catch (IOException ex) {

				_log.error("Failed to delete file: " + file + " with error: " + ex.getMessage());
				_log.trace("Failed to delete file: " + file, ex);
				file.deleteOnExit();
			}

		});

	}


	/**
	 * Empty input or legacy mode uses the default folder; any path not ending in .zip is treated
	 * as a folder, so "out" becomes "out/support_data_<time>.zip" while "x.zip" is kept.
	 */
	public static String getSupportZipPath(String userPath) {
		File workDir = null;
		if (userPath.isEmpty() || StudioConfig.legacyMode) workDir = defaultSupportDir();
		else workDir = new File(userPath);

		String zipName = generateZipName();
		if (!workDir.toString().endsWith(".zip")) workDir = new File(workDir, zipName);

		return workDir.getAbsolutePath();
	}

	/**
	 * On Windows this is the user's documents folder plus product name and "Support Data";
	 * elsewhere it is "Support Data" under the config folder. mkdirs creates any missing levels.
	 */
	private static File defaultSupportDir() {

		File file;
		if (SystemUtils.IS_OS_WINDOWS) {

			File homeDir = new File(System.getenv("USERPROFILE"), "My Documents");
			file = new File(new File(homeDir, StudioConfig.pname), "Support Data");
		} else {

			file = new File(ProductSettings.getConfigFile(), "Support Data");
		}
		file.mkdirs();
		return file;
	}

	/**
	 * Returns null when reading the log fails; the error is recorded only if the log file is
	 * writable.
	 */
	private static String getDeviceLog(Device device, ProgressMonitor2 monitor, boolean useProgressMonitor, File logFileName) {
		String deviceLog = null;
		try {
			if (useProgressMonitor) monitor.setProgress(2,  Resources.getString("collect.Support.Progress.message2"));
			deviceLog = device.getLog();
		} catch(Exception e) {
			if (logFileName.canWrite()) jsystem.utils.FileUtils.append(logFileName.getAbsolutePath(), "Error getting device log: " + e.getMessage() + "\n");
		}
		return deviceLog;
	}

	/**
	 * Returns null when fetching the page fails, recording the error like getDeviceLog.
	 */
	private static String getDisplayedHtml(Device device, ProgressMonitor2 monitor, boolean useProgressMonitor, File logFileName) {
		String html = null;
		try {
			if (useProgressMonitor) monitor.setProgress(3, Resources.getString("collect.Support.Progress.message7"));
			html = device.getPageHtml("", 0, 10000L);
		} catch(Exception e) {
			if (logFileName.canWrite()) jsystem.utils.FileUtils.append(logFileName.getAbsolutePath(), "Error getting HTML: " + e.getMessage() + "\n");
		}
		return html;
	}

	/**
	 * Returns the given path even when the export fails, so the caller's manual-mode cleanup still
	 * has a target.
	 */
	private static File captureScreen(Device device, ProgressMonitor2 monitor, boolean useProgressMonitor, File zipFile, File logFileName) {
		File screenshotFile = zipFile;
		try {
			if (useProgressMonitor) monitor.setProgress(1, Resources.getString("collect.Support.Progress.message1"));
			ScreenshotFactory.exportScreenshot(device, screenshotFile, true, monitor);

		} catch (Exception e) {
			if (logFileName.canWrite()) jsystem.utils.FileUtils.append(logFileName.getAbsolutePath(), "Error capturing screen: " + e.getMessage() + "\n");
		}
		return screenshotFile;
	}

	/**
	 * Acts only for iOS-family devices. A local device is read through the native library, a
	 * remote one by downloading a zip from its agent. Any Throwable is caught, so this method
	 * never stops collection.
	 */
	private static void downloadCrashReports(Device device, File supportFile) {
		try {
			if (device != null && DeviceUtils.isIosFamily(device.getDeviceType())) {
				if (!device.getDeviceInfo().isRemote()) {
					File crashFiles = new File(supportFile, "crashReport");
					if (!crashFiles.exists())
						crashFiles.mkdir();
					// The native call writes into the crashReport folder; its status code is only
					// logged.
					int status = ExperideviceLibrary.get_device_crash_log(device.getDeviceInfo().getSerialNumber(),
							crashFiles.getAbsolutePath());

					_log.debug("retriving device crash report returned status code " + status);

				} else {
					// Scheme follows the agent's secured setting; the serial number picks the
					// device.
					String addr = (device.getDeviceInfo().isAgentSecured() ? "https://" : "http://") + device.getDeviceInfo().getRemoteAgent()
							+ "/remoting/downloadDeviceCrashReport/" + device.getDeviceInfo().getSerialNumber();
					URL path = new URL(addr);
					File toFile = new File(supportFile, "crashReport.zip");

					try {
						FileDownloader.downloadFile(path, toFile.getAbsolutePath());

						// unzip crash repo first
						File crashFiles = new File(supportFile, "crashReport");
						if (!crashFiles.exists())
							crashFiles.mkdir();

						// The downloaded zip is unpacked into crashReport and then removed, so
						// only the extracted reports are zipped.
						com.torlelin.imagestudio.model.FileUtils.unzip(toFile, crashFiles, true);
						toFile.delete();

					} catch (Exception e) {

						Log.error(new Object[] { "error downloading iOS crash report maybe cloud/agent version not compateable " });
					}
				}
			}
		} catch (Throwable t) {
			_log.error("error during negotiating iOS device", t);
		}
	}

	/**
	 * Two independent downloads, each with its own try: the agent's support data always, and the
	 * first cloud server's data only for an admin. A failure in one does not stop the other.
	 */
	private static void downloadCloudAgentLogs(Device device, ProgressMonitor2 monitor, boolean useProgressMonitor, File supportFile, boolean includeHistory) {
		String serverName = CloudServerManager.getInstance().getFirstServerName();
		ServerConfig serverConfig = new ServerConfig(serverName);

		File outDirFile = new File(supportFile.getAbsolutePath(), "CloudAgentLogsForDevice.zip");
		File outAllFile = new File(supportFile.getAbsolutePath(), "CloudServerLogs.zip");

		try {
			String url = (device.getDeviceInfo().isAgentSecured() ? "https://" : "http://") + device.getDeviceInfo().getRemoteAgent() +
					"/downloadSupportData/" + includeHistory;
			URL uri = new URL(url);
			FileDownloader.downloadFile(uri, outDirFile.getAbsolutePath());
		}catch (Exception ex) {
			_log.error("error downloading from cloud agent", ex);
		}

		try {
			// The last path segment is the literal true, and includeHistory is passed as the one
			// before it.
			URL uri2 = new URL((serverConfig.isSecure() ? "https://" : "http://") + serverConfig.getHost() + ":" + serverConfig.getPort() + "/api/v2/configuration/collect-support-data/" + includeHistory + "/" + true);
			if (CloudServerManager.isAdmin()) FileDownloader.downloadFromServer(uri2, outAllFile.getAbsolutePath(), serverConfig);
		}catch (Exception ex) {
			_log.error("error downloading from cloud server", ex);
		}

		if (useProgressMonitor) monitor.setProgress(2, "Collect support data from cloud");
	}


	/**
	 * Does nothing when no cloud server is configured; otherwise saves the first server's support
	 * data as cloudSupportData.zip in the temp folder.
	 */
	private static void downloadCloudServerLogs(ProgressMonitor2 monitor, boolean useProgressMonitor, File file, boolean includeAllFiles) {

		String serverName = CloudServerManager.getInstance().getFirstServerName();  
		ServerConfig config = new ServerConfig(serverName);  
		if(serverName == null) return;

		File cloudSupportOutFile = new File(file.getAbsolutePath(), "cloudSupportData.zip");
		try {
			// A stale file from an earlier attempt is removed before downloading.
			if (cloudSupportOutFile.exists())
				cloudSupportOutFile.delete();

			FileDownloader.downloadFromServer(new URL(
					(config.isSecure() ? "https://" : "http://") + config.getHost() + ":" + config.getPort()
					+ "/api/v2/configuration/collect-support-data/" + includeAllFiles), cloudSupportOutFile.getAbsolutePath(), config);

		} catch (InternalException e) {
			// An InternalException is shown to the user through the reporter delegate instead of
			// only being logged.
			Reporter.getDelegate().showInfo(e.getMessage());
		} catch (Exception e) {
			_log.error("Could not get cloud support data" , e);
		}
		
		if (useProgressMonitor) monitor.setProgress(2, "Collect support data from cloud");

	}


	/**
	 * Colons in the formatted time become underscores, e.g. 10:15:30 becomes 10_15_30, keeping the
	 * name usable as a file name on Windows.
	 */
	public static String generateZipName() {
		return "support_data_"  + TimeUtils.convertLongToDateString(System.currentTimeMillis()).replaceAll(":", "_") + ".zip";
	}
}
