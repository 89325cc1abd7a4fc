package com.torlelin.image.agent;
import com.torlelin.app.AppInfo;
import com.torlelin.app.AppNames;
import com.torlelin.device.AndroidDevice;
import com.torlelin.device.DeviceClient;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfoProvider;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.Recorder;
import com.torlelin.device.VideoDevice;
import com.torlelin.device.screen.CapturedImage;
import com.torlelin.device.screen.ImageListenerRegistry;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.UiHandler;
import com.torlelin.image.UiHandlerRegistry;
import com.torlelin.image.ZoneController;
import com.torlelin.image.agent.report.ReportEntry;
import com.torlelin.image.agent.wp.WPDeviceImpl;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.imagestudio.DialogType;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.FileProject;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.SleepUtils;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class Controller implements ElementQuery, AgentCommands {
    private List<ReportEntry> reporters = null;


	private ZoneController zoneController;
	private int defaultClickDownTime = 100;
	private boolean isDesktop = true;
	private boolean webAutoScroll = true;
	private boolean currentlyVideoRecording = false;
	private String clientID = null;
	private String appTitle1;
	private String projectBaseDirectory;
	private int appWidth = -1;
	private int appHeight = -1;
	private boolean focused = false;
	private int videoFileIndex = 0;
	private int currentWindowId = -1;
	private Boolean showImageInReport = null;
	
	/**
	 * If we need to display the image associated with the reporter, only in case that it failed
	 */
	private Boolean showImageInReportOnlyWhenError = null;
	
	
	private Project project = null;
	private DeviceGenericInfo deviceGenericInfo = null;
	
	private Dimension deviceScreenDimension = null;
	
	private PropertyGroupRegistry storedProperties;
	

	public Map<String, ?> closeDeviceReflection() {
		checkStop();
		setCommandLogLine(getSt(), "Close device reflection: " + getAppTitle());
		getSt().setStatus(true);
		getUiHandler().hideWindow();
		return buildResponse(5);
	}
		
	private String stopVideo(boolean isSingle) {
		String videoName = null;
		Recorder videoCore;
		
		// In single mode the screen-update delay is waited out before the output file name is
		// read. Otherwise the first device that has a recorder supplies the name.
		if(isSingle) {
			UiHandler handler = getUiHandler();
 			videoCore = (Recorder) DialogRegistry.getInstance()
					.get2(((DeviceClient)handler).getDeviceInfo().getSerialNumber(), DialogType.VideoCore);			
			if (videoCore != null) {
				SleepUtils.sleep(((DeviceClient) handler).getScreenUpdateDelay());
				videoName = videoCore.getOutputFile();
			}
		}
		else {		
			for (DeviceClient dcd : DeviceManager.getInstance().getDevices()) {
				videoCore = (Recorder) DialogRegistry.getInstance().get2(dcd.getDeviceInfo().getSerialNumber(),
						DialogType.VideoCore);
				if (videoCore != null) {
					videoName = videoCore.getOutputFile();
					break;
				}
			}
		}
		return videoName;
	}
	
	// Bit 2 is set when the current project reports screen changes
	private static final int CHANGE_SCREEN_OPERATION = (com.torlelin.imagestudio.model.ProjectManager.getInstance().isChangeScreenEnabled()?1:0) <<1;
	private static final Logger log = Logger.getLogger(Controller.class.getName());
	public static ControllerUI controllerUI = new DefaultControllerUI();

	public Map<String, ?> setLocation(String latitude, String longitude) {
		String commandName = "Set Location to " + String.format("%s, %s", latitude, longitude);
		
		setCommandLogLine(getSt(), commandName);
		try {
			getUiHandler().setLocation(new com.torlelin.utils.GeoLocation(latitude, longitude));
			getSt().setStatus(true);
			// With screen change reporting enabled the flags are 1|2|4 = 7, otherwise 5.
			// CHANGE_SCREEN_OPERATION is fixed when the class is loaded.
			return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
		} catch(Exception e){
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());
		}
	}
	
	public Map<String, ?> clearLocation() {
		String commandName = "Clear Location";
		
		setCommandLogLine(getSt(), commandName);
		try {
			getUiHandler().clearLocation();
			getSt().setStatus(true);
			return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
		} catch(Exception e){
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());
		}
	}
		
	public Map<String, ?> startVideoRecord() {
		loginfo("Start video recording for: " + appTitle1);
		String commandName = "Start video recording on device: " + appTitle1;
		setCommandLogLine(getSt(), commandName);

		UiHandler driver = getUiHandler();
		
		Recorder videoCore = (Recorder) DialogRegistry.getInstance()
				.get2(((DeviceClient)driver).getDeviceInfo().getSerialNumber(), DialogType.VideoCore);
		// Only handlers that are video devices can register a recorder on demand.
		if (null == videoCore && driver instanceof VideoDevice) {
			((VideoDevice)driver).registerVideoCore();
			videoCore = (Recorder) DialogRegistry.getInstance()
					.get2(((DeviceClient)driver).getDeviceInfo().getSerialNumber(), DialogType.VideoCore);
		}
		
		if (videoCore != null) {
			videoCore.start(null);
			getSt().setStatus(true);
		}
		// The flag is set even when no recorder could be found or registered.
		currentlyVideoRecording = true;
		
		return buildResponse(5);
	}

	private String copyVideoFile(String videoPath) {
		File f = new File(videoPath);
		// Returns null when the file is missing. It returns the original path when there is no
		// report directory or the copy fails.
		if (f.exists()) {
			if (reporters != null && !reporters.isEmpty() && reporters.get(0).S() != null) {

				String extension = FilenameUtils.getExtension(f.getAbsolutePath());
				// The index grows with each moved file, giving names like video_0.mp4 and then
				// video_1.mp4.
				File newF = new File(reporters.get(0).S(), "video_" + videoFileIndex++ + "." + extension);
				if (!f.renameTo(newF)) {
					try {
						// If renaming fails, copy the file instead.
						FileUtils.copyFile(f, newF);
					} catch (IOException e) {
						log.error("Could not copy video " + f + " into " + newF,e);
						return videoPath;
					}
				}
				return newF.getAbsolutePath();
			}
		} else {
			// No video file exist
			return null;	
		}
		
		return videoPath;
	}
	
	public Map<String, ?> stopVideoRecord() {
		CommandResult2 result = new CommandResult2();
		
		disableSt();
		
		loginfo("Stop video recording for: " + appTitle1);
		setCommandLogLine(result, "Stop video recording on device: " + appTitle1);
 
		String videoPath;
		
		currentlyVideoRecording = false;
		videoPath = stopVideo(true);
		// With no recording the path is left empty and the result keeps its default status.
		if (videoPath == null) {
			// No recording;
			videoPath = "";
		} else  {
			videoPath = copyVideoFile(videoPath);
			result.setStatus(true);
			result.setText(getRelativePath(videoPath));
			addAdditionalHeadlessInfo(result, videoPath);
		}
		
		// Gives the recorder a second after stopping before the response is sent.
		SleepUtils.sleep(1000L);
		return buildResponseWithSt(result, 5);
	}

	private boolean duringLockDevice = false;

	public Map<String, ?> setApplicationTitle(String newTitle) {
		if (Platform2.isOsx()) {
			bringAppToFrontOnMac();
		}
		UiHandler driver;
		CommandResult2 result = new CommandResult2();
		disableSt();
		if (duringLockDevice) {
			result.setReportable(false);
		}
		String oldTitle = appTitle1;
		if(newTitle != null && newTitle.equals(appTitle1)){
			setCommandLogLine(result, appTitle1 + " already set");
			result.setStatus(true);
			return buildResponseWithSt(result, 5);
		}
		loginfo("Set device to: " + newTitle);

		if (getUiHandler() instanceof DeviceClient) {
			com.torlelin.imagestudio.view.DeviceOverlay.stopWriting( ((DeviceClient)getUiHandler()), "This device is no longer in focus");
			showCommandLogLineOnReleasedDevice((DeviceClient)getUiHandler());
		}
		
		// Set only for device clients. It is cleared once released on success so the finally block
		// does not unlock it a second time.
		Lock bindDeviceLock = null;
		try {
			driver = UiHandlerRegistry.getInstance().getDevice(newTitle);
			if (null == driver) {
				throw new InternalException(null, "Failed to identify device " + newTitle , InternalException.DEVICE_INTERACTION);
			}
			// Devices are synchronized on themselves, other handlers on the previous title
			synchronized (driver instanceof DeviceClient ? driver : oldTitle != null ? oldTitle : new String()) {
			
			if (driver instanceof DeviceClient) {
				DeviceClient device = (DeviceClient) driver;
				bindDeviceLock = device.getLock();
				ControllerManager.getInstance().bindDevice(this, device);
				DeviceManager.registerDeviceForUse(device, true);
				isDesktop = false;
			} else {
				isDesktop = true;
			}
			enforceLicense(driver);

			// The new title is stored before the checks below so getAppTitle and the reporters see
			// it. The catch block puts the previous title back on any failure.
			appTitle1 = newTitle;
			if (null == getAppTitle()) {
				throw new InternalException(null, "The device: " + newTitle + " is not connected!", InternalException.DEVICE_INTERACTION);
			}

			setCommandLogLine(result, "Set device to: " + newTitle);
			if (reporters != null) {
				for (ReportEntry reporter : reporters) {
					reporter.setApplicationTitle(appTitle1);
				}
			}
			// A new device starts with no selected window.
			currentWindowId = -1;
			
			if(driver instanceof DeviceClient){
				DeviceClient dcd = (DeviceClient) driver;
				// A recovery exception from releaseResources is handled in place and does not
				// abort the switch.
				handleUnstableDevice((DeviceClient) driver);
				if (dcd.getStatus() == DeviceStatus.Open) {
					SwingUtilities.invokeLater(new ShowDeviceTask(this, dcd));
				}
			}

			zoneController.setUiHandler(driver);
			// reset error message
			result.setErrorMessage(null);
			result.setException(null);
			Rectangle appDimension = null;
			
			if (getAppTitle() != null && getAppTitle().startsWith("wp:")) {   //WPDevice
				WPDeviceImpl wpDevice = ((WPDeviceImpl)getUiHandler());
				if (!wpDevice.isAvailable()) {
					throw new InternalException(null, "Failed to identify device " + newTitle , InternalException.DEVICE_INTERACTION);
				}
				if (wpDevice.isConnected()) {
					WPDeviceManager.getInstance().setActiveDevice(wpDevice);
					winActivate(result);
				} else {
					wpDevice.connect();
					if (wpDevice.isConnected()) {
						winActivate(result);
					}
				}
				result.setStatus(true);
			} else {
				winActivate(result);
				if (this.getAppTitle() != null && !this.getAppTitle().equals("desktop")) {
					try {
						appDimension = getUiHandler().getElementBounds(this.getAppTitle());
					} catch (@SuppressWarnings("unused") Exception e) {
						/* required because getElementBounds throw exception if bridge is not found*/
						appDimension = new Rectangle();
						log.info("No bridge bridge was found on the device next command should be launch - task:...");
					}
				} else {
					Dimension scSize = Toolkit.getDefaultToolkit().getScreenSize();
					appDimension = new Rectangle(0, 0, scSize.width, scSize.height);
				}

				// Zero-sized bounds mean the window or bridge was not found. iOS apps are exempt
				// and report success whatever setWindowPosition returns.
				if (appDimension.width != 0 || appDimension.height != 0
						|| (getUiHandler().getDeviceType() == DeviceType.IOS_APP)) {
					log.info("SetApplicationTitle, win size:" + appDimension);
					if (!setWindowPosition(appDimension)) {
						result.setStatus(false);
						result.setErrorMessage("Failed to find window with title: " + newTitle);
					} else {
						result.setStatus(true);
					}
					// For iOS apps a positioning failure is not surfaced as an error.
					if(getUiHandler().getDeviceType()==DeviceType.IOS_APP){
						result.setErrorMessage(null);
						result.setException(null);
					}
				} else if (com.torlelin.device.DeviceManager.getInstance().getDevices().size()<1) {
					throw new InternalException(null, "No device is associated with the project" , InternalException.DEVICE_INTERACTION);
				} else {
					throw new InternalException(null, "Failed to identify device " + newTitle , InternalException.DEVICE_INTERACTION);
				}
			}
			// Cleared so a stale size never survives a device switch. It is refilled only when a
			// screen image is captured.
			deviceScreenDimension = null;
			if (getUiHandler() instanceof DeviceClient) {
				deviceGenericInfo = DeviceInfoProvider.getInstance().getGenericInfo((DeviceClient)getUiHandler());
				result.setText(deviceGenericInfo.toString());
				// Windows Phone devices get no wake gesture and no initial screenshot.
				if (!getAppTitle().startsWith("wp:")) {
					if (getUiHandler().getDeviceType() == DeviceType.ANDROID) {
						((AndroidDevice)getUiHandler()).getAgent().setSleeping(false);
						getUiHandler().performGesture("{WAKE}", null, -1, false, 0, 0);
					}
					result.setScreenImage(getScreen(true));
					if (result.getScreenImage()!=null) {
						deviceScreenDimension = new Dimension(result.getScreenImage().getWidth(),result.getScreenImage().getHeight());
					}
				}
			}
			// Released here, before the response is built, so other commands can take the device.
			if (bindDeviceLock != null) {
				bindDeviceLock.unlock();
				bindDeviceLock = null;
			}
			return buildResponseWithSt(result, 5);
			}
		} catch (DeviceNeedsRecoveryException ex) {
			// will rethrow here so that the caller of this command will know what to do (recover device)
			throw ex; 
		} catch (Throwable e) {
			// A failed switch leaves the window size unknown.
			appWidth = -1;
			appHeight = -1;
			setCommandLogLine(result, "Set application title to: " + newTitle);
			result.setStatus(false);
			result.setException(e);
			result.setErrorMessage("Failed to set device to: " + newTitle + ", " + e.getMessage());

			// On failure the device named by the new title is released unless this controller
			// already owns it by serial number. That leaves no half-bound device behind.
			if (appTitle1 != null && DeviceManager.getInstance().getOrCreateDevice(appTitle1) != null && DeviceManager.getInstance().getOrCreateDevice(appTitle1) instanceof DeviceClient) {
				if (!ownsDeviceBySN(DeviceManager.getInstance().getOrCreateDevice(appTitle1).getDeviceInfo().getSerialNumber())) {
					DeviceFinder.getInstance().releaseDevice(appTitle1, false, false);
				}
			}
			appTitle1 = oldTitle;

			return buildExceptionResponseWithSt(result, e,"Failed to set device to " + newTitle );
		}  finally {
			if (bindDeviceLock != null) {
				bindDeviceLock.unlock();
			}
		}
	}

	private void handleUnstableDevice(DeviceClient driver) {
		try {
			driver.releaseResources();
		} catch(DeviceNeedsRecoveryException ex) {
			// Only restart and reboot suggestions are acted on. Any other suggestion is ignored
			// and the switch goes on.
			switch (ex.suggestedRecoveryMethod) {
				case RestartAutomation:
					log.warn("Restarting UI automation service on the device.", ex);
					driver.resumeDevice();
					break;
				case Reboot:
					log.warn("Following DeviceNeedsRecoveryException suggestion to Reboot the device.", ex);
					// Waits up to 300000 ms, five minutes, for the rebooted device.
					driver.waitFor2(300000L);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Desktop and other device types are not license-checked. A missing license aborts the device
	 * switch.
	 */
	private void enforceLicense(UiHandler driver) {
		String cid = getClientId();
		
		switch (driver.getDeviceType()) {
			case ANDROID:
				if (!(com.torlelin.licenseutil.LicenseManager2.getInstance().checkLicense(com.torlelin.licenseutil.LicenseFeature.ANDROID, cid))) {
					throw new InternalException(null, "License for Android device could not be obtained." , InternalException.USER_INPUT_ERROR);
				}
				break;
			case IOS:
			case IOS_APP:
				if (!(com.torlelin.licenseutil.LicenseManager2.getInstance().checkLicense(com.torlelin.licenseutil.LicenseFeature.IPHONE, cid))) {
					throw new InternalException(null, "License for iOS device could not be obtained." , InternalException.USER_INPUT_ERROR);
				}
				break;
			case BB:
				if (!(com.torlelin.licenseutil.LicenseManager2.getInstance().checkLicense(com.torlelin.licenseutil.LicenseFeature.BLACKBERRY, cid))) {
					throw new InternalException(null, "License for Blackberry device could not be obtained." , InternalException.USER_INPUT_ERROR);
				}
				break;
			case WP8:
				if (!(com.torlelin.licenseutil.LicenseManager2.getInstance().checkLicense(com.torlelin.licenseutil.LicenseFeature.WINDOWS_PHONE, cid))) {
					throw new InternalException(null, "License for Windows Phone device could not be obtained." , InternalException.USER_INPUT_ERROR);
				}
				break;
			default:
				break;
		}
	}

	protected void bringAppToFrontOnMac() {
		// Skipped when the configuration disables bringing the app to the front, or when it is
		// already frontmost.
		if (!AppConfiguration.getInstance().getBoolean(ProjectProperty.MAC_TOFRONT_DISABLE)) {
			if (!com.torlelin.utils.OsUtils.isFrontmost(AppInfo.pname)) {
				com.torlelin.utils.OsUtils.open("./" + AppNames.getExecutableName());
			}
		}
	}

	@Override
	public Map<String, ?> openDevice() {
		loginfo("Open device: " + getAppTitle());
		try {
			checkStop();
			setCommandLogLine(getSt(), "Open device: " + getAppTitle());

			UiHandlerRegistry.getInstance().getDevice(getAppTitle()).openDevice();
			String deviceName = UiHandlerRegistry.getInstance().getDevice(getAppTitle()).toString();
			// A one-element array lets the listener flip the flag from its own thread while this
			// method polls it.
			final boolean[] firstImageReceived = { false };
			String listenerKey = "Open Device " + deviceName;
			
			// 40 000 ms, polled every 300 ms, so roughly 134 checks at most.
			long maxTime = 40*1000;
			ImageListenerRegistry.INSTANCE.addListener(getUiHandler(), listenerKey, new FirstImageListener(this, firstImageReceived));
			
						
			long startTime = System.currentTimeMillis();
			while(!firstImageReceived[0]){
				SleepUtils.sleep(300L);
				if(System.currentTimeMillis()-startTime > maxTime){
					log.warn("Could not get first image from device after open. Timeout: " + maxTime);
					// A timeout is only logged; opening still reports success.
					break;
				}
			}
			
			ImageListenerRegistry.INSTANCE.removeListener(getUiHandler(), listenerKey);
			getSt().setErrorMessage(null);
			getSt().setStatus(true);
			
			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to open device: " + getAppTitle());
		}
	}

	@Override
	public Map<String, ?> closeDevice() {
		loginfo("Close device: " + getAppTitle());
		try {
			checkStop();
			setCommandLogLine(getSt(), "Close device: " + getAppTitle());
			// The screen is captured before the device is closed, since afterwards there is
			// nothing to capture.
			getSt().setScreenImage(getScreen(true));
			if (getUiHandler() instanceof DeviceClient) {
				String sn = ((DeviceClient)getUiHandler()).getDeviceInfo().getSerialNumber();
				if (sn != null) {
					// Stored properties are dropped only when the device reports a serial number.
					storedProperties.clearDeviceProperties(sn);
				}
			}
			getSt().setErrorMessage(null);
			getSt().setStatus(true);
			// The response is built before closeDevice runs, so it reflects the state before
			// closing. The one-second pause follows the close.
			Map<String,?> returnResp =  buildResponse(5);
			UiHandlerRegistry.getInstance().getDevice(getAppTitle()).closeDevice();
			SleepUtils.sleep(1000L);
			return returnResp;
		} catch (Throwable e) {
			getSt().setStatus(false);
			return buildExceptionResponse(e, "Failed to close device: " + getAppTitle());
		}
	}

	
	public Map<String, Object> setRemoteFileMapping(String clientPath, String localPath) {
		try {
			addExternalClientToLocalMachineMapping(clientPath, localPath);
			getSt().setStatus(true);
			getSt().setSilent(true);
			return buildResponse(5);
			
		} catch (Exception e) {
			return buildExceptionResponse(e, e.getMessage());
		}
	}


	public Map<String, ?> setProjectBaseDirectory(String projectBaseDirectoryName) {
		CommandResult2 result = new CommandResult2();
		try {
			focused = false;
			
			disableSt();
			dropWithStat(result);
			if (reporters != null) {
				for (ReportEntry reporter : reporters) {
					// Reporters receive the path as the client sent it. The controller keeps the
					// path after mapping it to the local machine.
					reporter.setProjectPath(projectBaseDirectoryName);
				}
			}
			
			projectBaseDirectoryName = getLocalPathFromClientPath(projectBaseDirectoryName);
			projectBaseDirectory = projectBaseDirectoryName;

			result.setStatus(true);

			File f = new File(projectBaseDirectoryName);
			// The already loaded current project is reused with the default zone manager. Any
			// other directory is loaded from disk with its own zones.
			if(f.equals(com.torlelin.imagestudio.model.ProjectManager.getInstance().getCurrentProject().getDirectory())){
				project = com.torlelin.imagestudio.model.ProjectManager.getInstance().getCurrentProject();
				zoneController = new com.torlelin.image.ZoneController(
						com.torlelin.imagestudio.model.ZoneManager.getDefault());
			}
			else{
				project = FileProject.load(f);
				zoneController = new com.torlelin.image.ZoneController(
						com.torlelin.imagestudio.model.ZoneManager.forProject(project, false));
			}
			com.torlelin.image.ProjectContext.getInstance().setProjectDirectory(project.getDirectory());
			
			String defaultDownTime = project.getProperty("default.down.time");
			Map<String, ?> languageResponse = setLanguage(project.getProperty("language"));
			if (languageResponse.get("errorMessage") != null) {
				logwarn(languageResponse.get("errorMessage"));
			}
			
			if (defaultDownTime != null) {
				try {
					// A non-numeric value is ignored and the previous click-down time, 100 ms by
					// default, stays in effect.
					defaultClickDownTime = Integer.parseInt(defaultDownTime);
				} catch (Exception e) {
				}
			}
			result.setStatus(true);
			result.setReportable(false);
			webAutoScroll = true;
			setCommandLogLine(result, "Project base directory set to: " + projectBaseDirectoryName);
			if (isShowImageInReportOnlyWhenError()) {
				setShowPassImageInReportInt(true, result);
			}
			// Only the log line and status are returned, not a full command response.
			Map<String,Object> res = new HashMap<String,Object>();
			res.put("logLine", result.getLogLine());
			res.put("status", result.isStatus());
			return res;
		} catch (Throwable t) {
			return buildExceptionResponseWithSt(result, t, "Failed to set project base directory to: "
					+ projectBaseDirectoryName);
		}
	}

	public Map<String, ?> capture(String command) {
		int previousH = 0;
		// The report image flags are forced on for the capture and restored in the finally block,
		// whatever the outcome.
		Boolean initialSIIR = showImageInReport;
		Boolean initialSIIROWE = showImageInReportOnlyWhenError;
		boolean isChangeSceenQuality = false;
		UiHandler uiHandler = null;
		disableSt();
		CommandResult2 cr = new CommandResult2();
		try {
			showImageInReport = true;
			showImageInReportOnlyWhenError = true;
			String captureCommand = "Capture with dump";
			setCommandLogLine(cr, command);


			uiHandler = getUiHandler();
			if (uiHandler instanceof DeviceClient) {
				int orgH = ((DeviceClient)getUiHandler()).getHeight2();
				previousH = ((DeviceClient)getUiHandler()).getDensity();
				// Brightness is raised to the device's full value only when it is lower. The
				// original value is restored in the finally block.
				if (previousH < orgH) {
					uiHandler.setBrightness(orgH);
					isChangeSceenQuality = true;
					SleepUtils.sleep(((DeviceClient)getUiHandler()).getScreenUpdateDelay());
				}
				cr.setScreenImage(getScreen(false));
				// A dump image is added only for commands starting with "Capture with dump".
				if(command.startsWith(captureCommand)){
					UiHandler handlingDevice = cr.getScreenImage().getUiHandler();
					BufferedImage currentImage = controllerUI.captureScreenshot(handlingDevice);
					cr.setDumpImage( new CapturedImage(currentImage,-1,
							handlingDevice));	
				}
			}
	
			cr.setStatus(true);
			if(!("End Test".equals(command))){
				cr.setEndTest(false);
			}
			return respondForCapture(cr);
		} catch (Exception e) {
			// An End Test that fails because the device cannot be reached is reported as passed.
			// Other End Test failures still go through the normal response with status false.
			if ("End Test".equals(command) && e instanceof InternalException) {
				// end test may occur when the device is not live; no error is shown in the report then
				InternalException ie = (InternalException)e;
				if(InternalException.DEVICE_INTERACTION.equalsIgnoreCase(ie.getCauseId())){
					cr.setStatus(true);
				}
				return respondForCapture(cr);
			}
			cr.setStatus(false);
			return buildExceptionResponseWithSt(cr, e, "Capture Failed");
		} finally {
			showImageInReport = initialSIIR;
			showImageInReportOnlyWhenError = initialSIIROWE;
			try {
				if (isChangeSceenQuality) {
					uiHandler.setBrightness(previousH);
				}
			} catch (Exception e) {
				log.warn("Cannot set screen quality back", e);
			}
		}
	}
	
	private Map<String, ?> respondForCapture(CommandResult2 cr){
		try{
			// The capture response uses flags 25, unlike the 5 used by the other commands.
			return buildResponseWithSt(cr, 25);
		}catch (Throwable t){
			log.error("Failed to add response of command Capture",t);
			throw t;
		}
	}
	
	private void loginfo(Object msg) {
		// Every log line is prefixed with the client id, which may print as null.
		log.info(clientID + ": " + msg);
	}

	private void logwarn(Object msg) {
		log.warn(clientID + ": " + msg);
	}

	private void logwarn(Object msg, Throwable t) {
		log.warn(clientID + ": " + msg, t);
	}
}
