package com.torlelin.image.agent;

import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.device.screen.Frame2;
import com.torlelin.dumptree.DumpWriter;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.licenseutil.LicenseManager2;
import com.torlelin.common.checks.Assertions;
import com.torlelin.monitor.energy.EnergyCsvManager;
import com.torlelin.device.simulator.SimulatorReleaser;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.Resources;
import com.torlelin.utils.ThreadWaits;
import java.awt.Dimension;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class Controller implements ElementQuery, AgentCommands {
	
	private final static Logger log = Logger.getLogger(Controller.class.getName());
	
	private int keySendDelay = -1;
	private int keyToKeyDelay = -1;
	private int defaultClickDownTime = 100;
	
	private boolean webAutoScroll = true;
	private FrameRateLimiter speed = FrameRateLimiter.NORMAL;
	public static ImageStudioApi controllerUI = new ControllerUIImpl();
	private String clientID = null;
	private String language = null;
	private String defaultWebView=null;

	private DeviceGenericInfo deviceGenericInfo = null;
	
	private Dimension deviceScreenDimension=null;
	
	private LanguageProperties languageProperties = new LanguageProperties();

	private String appTitle1;
	private int currentWindowId = -1;
	
	private Integer clickTimeout = 10 * 1000;
	
	

	private int ocrZoom = -1;
	private boolean ocrProcessAll = false;
	private String ocrTrainingPath = null;
	
	private String textColor = null;
	
	Set<String> monitoredApplications=null;
	
	private Map<String, EnergyCsvManager> energyMonitoringData = new HashMap<String, EnergyCsvManager>();

	public Map<String, ?> getVisualDump(String type) {
		try {
			checkStop();
			setCommandLogLine(getSt(),"Get visual dump: " + type);	
			DumpType dumpType = null;
			if (type.equalsIgnoreCase("web")) {
				dumpType = DumpType.WEB;
			} else if (type.equalsIgnoreCase("native")) {
				dumpType = DumpType.APP;
			} else if (type.equalsIgnoreCase("non-instrumented")) {
				dumpType = DumpType.OUT_APP;
			} else {
				throw new InternalException(null, "Dump type is not supported: " + type,
						InternalException.USER_INPUT_ERROR);
			}
			
			Document document = DumpWriter.toXmlDocument(DeviceDumps.getDump(dumpType, (Device) getUiHandler(), defaultWebView), false);
			getSt().setText(FileUtils.toString(document));
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e,"Failed to get visual dump.");
		}
	}

	public Map<String, ?> startActivity(
			String activity,
			String orientation,
			String desiredCapabilities,
			String reinstallApplication,
			String reinstallApplicationBundleId,
			String reinstallApplicationVersion,
			String applicationName,
			String bundleName,
			boolean kill,
			long timeout) {
		
		try {
			checkStop();
			setCommandLogLine(getSt(),"start activity " + activity + "/" + orientation);

			getUiHandler().configure(activity, orientation, desiredCapabilities, reinstallApplication, reinstallApplicationBundleId,
					reinstallApplicationVersion, applicationName, bundleName, kill, timeout);
			
			getSt().setStatus(true);
		} catch (Throwable e) {
			return	buildExceptionResponse(e,"Failed to start activity ");	
		}
		return buildResponse(5);
	}

	private boolean verifyDeviceConnected(String appTitle) {
		
		if (appTitle == null) {
			log.warn("on verifyDeviceConnected: appTitle is null");
			return false;
		}
		try {
			return verifyAppTitle(getAppTitle());
		} catch (Exception e) {
			log.warn("on verifyDeviceConnected: return verifyAppTitle(getAppTitle()) throw exception");
			return false;
		}
	}

	private Map<String, ?> nativeLaunch(String target, boolean instrumented, boolean relaunch) {
		try {
			checkStop();
			setCommandLogLine(getSt(),"Launch native activity / URL " + target);			
			// The target is trimmed before the browser check, so a null target throws here and
			// reaches the catch block, which returns a failure response.
			target = target.trim();
			// A target that names a supported browser on a Device goes to hybridGet, skipping the
			// blacklist check and the monitored-application list.
			if (getUiHandler() instanceof Device) {
				if (AppUtils.isSupportedBrowser(target, (Device)getUiHandler())) {
					return hybridGet(target, relaunch, instrumented);
				}
			}
			if (target!=null){
				if (AppUtils.matchesKnownApp(target)) {
					throw new InternalException(null, Resources.getString("application.blacklist.message"), InternalException.OPERATION_FAILURE);
				}
				// Only the part before the first "/" is recorded, with any leading "cloud:"
				// removed; for example "cloud:com.app/.Main" records "com.app".
				String appName=target.split("/")[0];
				if(appName.startsWith("cloud:")){
					appName=appName.substring("cloud:".length());
				}
				// monitoredApplications starts as null and nothing in this class assigns it, so
				// this add depends on a value set outside the class.
				monitoredApplications.add(appName);
				
			}
			setCommandLogLine(getSt(),"Launch native activity " + target);
			
			
			boolean elementExists = false;	
			
			boolean searchElement = false;
			DeviceDriver ui = getUiHandler();
			if (ui instanceof ExtendedDeviceController) {
				// A "zone:element" target switches to element-based launch only when
				// checkZoneAndElement accepts the pair; a "search:" zone also sets searchElement,
				// which takes priority. Targets that start with "cloud:" always go to invoke.
				if (target.contains(":")) {
					if(!target.startsWith("cloud:")) {
						String zone = target.split(":")[0];
						String element = target.split(":")[1];
						if (zone.equalsIgnoreCase("search")) {
							searchElement = true;
						}
						try {
							checkZoneAndElement(zone, element);
							// Any exception from checkZoneAndElement is dropped, leaving
							// elementExists false and sending the target to invoke.
							elementExists = true;
						} catch (Exception e) {}
					}
				}
			}
			if (searchElement) {
				String searchValue = target.split(":")[1];
				((ExtendedDeviceController)ui).searchAndOpen(searchValue, true);
			} else if (elementExists) {
				launchUsingElement(target, relaunch);
			} else {
				ui.invoke(target, ArgumentMap.create().put("instrumented", instrumented).put("relaunch", relaunch));
			}
			// WP8 devices also wait for the active window before the screen is captured.
			if(ui.getDeviceType() == DeviceType.WP8) {
				winActiveWait(getSt());
			}
			// With stopOnCaptureProp set, the screen may be null when CAPTURE_DEVICE_SCREEN is
			// off.
			getSt().setScreen(getScreen(true));
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Throwable t) {	

			log.warn("Failed to launch activity / URL "+target,t);
			setCommandLogLine(getSt(),"Failed to launch activity / URL "+target);
			getSt().setStatus(false);
			return buildExceptionResponse(t, "Failed to launch activity / URL");
		}
	}
	
	private void launchUsingElement(String target, boolean relaunch) {
	
		DeviceDriver ui = getUiHandler();
		// A failed relaunch is only printed; the search for the element still runs afterward.
		if (relaunch) {
			try {
				((ExtendedDeviceController)ui).launchElement(target);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Screens taller than 1500 pixels use the longer 3000 ms pause after each HOME gesture or
		// swipe; all other screens use 1000 ms.
		int subtract = ui.getScreenSize2().height > 1500 ? 1 : 0;
		
		boolean opennedFirstScreen = false;
		
		String zone = target.split(":")[0];
		String element = target.split(":")[1];
		RecognitionMethod Method = checkZoneAndElement(zone, element);
		// First pass: up to four tries, each waiting up to 2000 ms for the element and then
		// pressing HOME before the next try.
		for(int i = 0;i<4;i++){
			checkStop();
			
			getSt().setElement(waitForElementInt(zone, element, 0, 2000, getWindow(), Method, 0, null, textColor, null));
			if(getSt().getElement()!=null){	
				internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
				ThreadWaits.sleep(2000L);
				getSt().setCompleted(true);
				opennedFirstScreen = true;
				getSt().setStatus(true);
				getSt().setCompleted(true);
				break;
			}
			// Only the first entry of the result is read; a screen whose text, once all whitespace
			// is removed, contains "123" ends the first-screen search after a single HOME gesture.
			String src = OcrHelper.getInstance().recognizeText(getScreenInFullQuality(false).getImage(), getWindow(), ocrZoom, ocrProcessAll, true, ocrTrainingPath, "0xFFFFFF", 15, null, language);
			if (src.replaceAll("\\s+", "").contains("123")) {
				ui.performGesture("{HOME}", getAppTitle(), currentWindowId , true, keySendDelay, keyToKeyDelay);
				ThreadWaits.sleep(subtract != 0 ? 3000L : 1000L);
				break;
			} else {
				ui.performGesture("{HOME}", getAppTitle(), currentWindowId , true, keySendDelay, keyToKeyDelay);
				ThreadWaits.sleep(subtract != 0 ? 3000L : 1000L);
			}
		}
		
		// Second pass runs only when the first pass never found the element: up to four swipes to
		// the right, looking again before each swipe.
		if (!opennedFirstScreen) { // swipe through the screens looking for the element
			for (int i = 0;i<4;i++) {
				checkStop();
				getSt().setElement(waitForElementInt(zone, element, 0, 2000, getWindow(), Method, 0, null, textColor, null));
				if (getSt().getElement() != null) {
					internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
					ThreadWaits.sleep(2000L);
					getSt().setStatus(true);
					getSt().setCompleted(true);
					break;
				}
				swipeOperation(getWindow(), "Right", 0, 1000L);
				
				ThreadWaits.sleep(subtract != 0 ? 3000L : 1000L);
			}
		}
	}
	
	private Frame2 getScreenInFullQuality(boolean turboModeEnabled) {
		DeviceDriver ui = getUiHandler();
		if (!turboModeEnabled) {
			return ui.getDeviceScreen();
		} else
			return getScreenFrom(ui, turboModeEnabled);
	}	
	
	private Frame2 getScreen(boolean stopOnCaptureProp) {
		return getScreenFrom(getUiHandler(), stopOnCaptureProp);
	}

	private Frame2 getScreenFrom(DeviceDriver ui, boolean stopOnCaptureProp) {
		Assertions.notNull(ui, "Cannot get screen of null device", log);
		// Returns null without touching the device when capture is disabled by configuration.
		if (stopOnCaptureProp && !AppConfiguration.getInstance().getBoolean(ProjectProperty.CAPTURE_DEVICE_SCREEN)) {
			return null;
		}
		
		// SLOW adds a fixed one-second pause before every capture.
		if (speed == FrameRateLimiter.SLOW) {
			ThreadWaits.sleep(1000L);
		}
		
		// Every speed except FAST passes true to getScreen.
		Frame2 result = ui.getScreen(speed != FrameRateLimiter.FAST);
		
		// Records the size of the last captured image so later code can use it; a null frame or
		// null image keeps the previous size.
		if (result != null && result.getImage() != null) {
			deviceScreenDimension = new Dimension(result.getImage().getWidth(), result.getImage().getHeight());			
		}

		return result;
	}

	public Map<String, ?> setSpeed(String value) {
		try {
			Map<String, Object> m = new HashMap<>();
			m.put("timeout", clickTimeout);
			m.put("logLine","Set speed: " + value);
			m.put("status",true);
			
			// valueOf throws on any name other than FAST, NORMAL or SLOW, or on null; that failure
			// becomes the exception response and leaves speed unchanged.
			speed = FrameRateLimiter.valueOf(value.toUpperCase());
			
			return m;
		} catch (Throwable e) {return buildExceptionResponse(e, "Failed to send speed, value should be: FAST,NORMAL or SLOW");}
	}
	
	public Map<String, ?> setRedToBlue(boolean value) {
		try {
			Map<String, Object> m = new HashMap<>();
			m.put("logLine","Set red to blue: " + value);
			m.put("status",true);
			getUiHandler().setRedToBlue(value);
			return m;
		} catch (Throwable e) { return buildExceptionResponse(e, "Failed to set redToBlue");}
	}

	public Map<String, ?> hybridWaitForPageLoad(int timeout) {
		setCommandLogLine(getSt(), "Wait for web page to load, timeout: " + timeout);
		DeviceDriver disp = getUiHandler();
		
		try {
			// A false result reports the page as not loaded; an exception reports the same failure
			// with a different message. Both still build a normal response.
			if (disp.waitForApp((String) null, (long)timeout)) {
				getSt().setText("Page has loaded");
				getSt().setStatus(true);
			} else {
				getSt().setErrorMessage("Page has not completely loaded");
				getSt().setStatus(false);
			}
		} catch (Throwable t) {
			getSt().setStatus(false);
			getSt().setErrorMessage("Failed to wait for hybrid page to load");
		}
			
		return buildResponse(5);	
	}
	
	@Override
	public Map<String, ?> resetDeviceBridge() {
		return resetDeviceBridge(null);
	}
	
	@Override
	public Map<String, ?> resetDeviceBridge(String selector) {
		HashMap<String,Object> m = new HashMap<>();		
		checkStop();
		log.warn("Reset device bridge: No action preformed. this command is deprecated");
		m.put("logLine", "Reset device bridge: This command is DEPRECATED and will be removed in upcoming versions");
		m.put("status", true);
		return m;	
	}
	
	public Map<String, ?> simulateCapture(String filePath) {
		checkStop();
		setCommandLogLine(getSt(), "Simulate capture " + filePath);
		try {
			String localFilePath = getLocalPathFromClientPath(filePath);
			getUiHandler().simulateCapture(localFilePath);
		} catch (Exception e) {
			return buildExceptionResponse(e,"Failed to simulate capture");
		}
		
		getSt().setStatus(true);
		return buildResponse(5);
	}
	
	public Map<String, ?> setLanguage(String value) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("logLine", "Set language to: " + value);
		m.put("status", true);
		boolean success = true;
		// A null language skips the license check and sets the language to the result of
		// checkEmptyZoneName(null).
		if (value != null && !LicenseManager2.getInstance().isFeatureAllowed(value, "clientID:General:UI")) {
			m.put("errorMessage", "Your license doesn't support " + value + " language");
			m.put("status", false);
			success = false;
		}
		String val = checkEmptyZoneName(value);
		// A refused license leaves the current language unchanged.
		if (success) {
			language = val;
		}
		return m;
	}
	
	@Deprecated
	public synchronized Map<String, ?> pingServer() {
		
		HashMap<String,Object> m = new HashMap<>();
		m.put("status", true);
		m.put("pong", true);
		return m;
	}

	@Deprecated
	public synchronized Map<String, ?> getAvailableAgentPort() {
		return getAvilableAgentPort(null);
	}

	@Deprecated
	public synchronized Map<String, ?> getAvailableAgentPort(String deviceType) {
		return getAvilableAgentPort(deviceType);
	}

	@Deprecated
	private synchronized Map<String, ?> getAvilableAgentPort(String deviceType) {
		CommandResult2 commandResult = new CommandResult2();
		
		HashMap<String,Object> m = new HashMap<>(); 
		m.put("status", true);
		
		try {
						
			if(deviceType != null){
				// Used only to check the type: any name that is not a LicenseFeature throws and
				// returns "Unknown device type".
				LicenseFeature.valueOf(deviceType.toUpperCase());
			}
			
			int unreservedPort = AgentManager.getInstance().getAgentPort();
			
			// -1 means no free port; it is still returned in "port".
			if (unreservedPort != -1) {
				m.put("logLine", "Available agent port: "+unreservedPort);
			} else {
				m.put("logLine", "No available agent Port");
			}
			
			m.put("port", unreservedPort);
			
		}catch (Throwable t) {
			commandResult.setStatus(false);
			return buildExceptionResponse(t,"Unknown device type: "+deviceType);
		}

		return m;
	}
	
	@Override
	public synchronized Map<String, ?> addDevice(
			String serialNumber,
			String deviceAlias) {
		setCommandLogLine(getSt(),"Add / reserve device");
		getSt().setStatus(true);
		Map<String, Object> map = new HashMap<>(); 
		try {
			checkStop();
			// A device that is already owned is only renamed here; device lookup runs only for a
			// serial number that is not yet owned.
			if (!ownsDeviceBySN(serialNumber)){
				// On OS X the simulator path is tried first; a non-null answer, including a
				// failure response, is returned without trying real devices.
				Map<String, ?> ans = addDeviceIfIosSimulator(serialNumber, deviceAlias);
				if(null != ans){
					log.debug("add device - got result for simulator");
					return ans;
				}
				
				log.debug("add device - not simulator");
				
				// Serial numbers are matched in lower case in the device query.
				CommandResult result = DeviceFinder.getInstance().findDevice("@serialnumber='" + serialNumber.toLowerCase() + "'", deviceAlias, clientID);
				if (result.isSuccess()){
					Map<String, Object> resultMap = result.toMap();
					map.putAll(resultMap);
					loginfo("Device "+serialNumber+" added. Device name: "+ DeviceManager.getInstance().getDeviceBySerial(serialNumber).getDeviceInfo().toString());
				}else{
					throw new InternalException(null,result.getErrorMessage(),InternalException.INTERNAL_ERROR);
				}

			}else {
				Device d = DeviceManager.getInstance().getDeviceBySerial(serialNumber);
				deviceAlias = DeviceManager.getInstance().generateDeviceName(d, deviceAlias);
				d.getDeviceInfo().setName(deviceAlias);
				appTitle1 = d.getFullName();
				
				map.put("name", d.getDeviceInfo().toString());								
				map.put("sn", serialNumber);
				loginfo("Device "+serialNumber+" already added. Device name: "+ d.getDeviceInfo().toString());
			}
			
			getSt().setCompleted(true);
			
			
			// The device fields are added after the response is built, so any key they share with
			// the base response replaces it.
			Map<String, Object> retVal = buildResponse(5);
			retVal.putAll(map);
			return retVal;
		} catch (Throwable e) {
			getSt().setStatus(false);
			return	buildExceptionResponse(e,"Add device failed");
		}
	}
	
	private Map<String, ?> addDeviceIfIosSimulator(String serialNumber, String deviceAlias) {
		
		if(Platform2.isNotOsx()){
			log.trace("add device if simulator - not OSX - simulator isn't supported");
			return null;			
		}
		
		try {
			if(SimulatorReleaser.INSTANCE.addSimulator(serialNumber, deviceAlias)){
				return buildResponse(5);
			}else{
				// Null means "not a simulator", so addDevice goes on to search for a real device.
				return null;
			}
		} catch (Exception e) {
			return buildExceptionResponse(e, "Failed to add simulator");
		}		
	}
	
	
	
	public Map<String, ?> getCounter(String counterName) {
		setCommandLogLine(getSt(),"Get counter: " + counterName);
		getSt().setStatus(true);
		Map<String, Object> map = buildResponse(5);
		DeviceDriver d = getUiHandler();
		try {
			String value = d.getStatus(counterName, d.getDeviceProperty2(counterName));
			map.put("text", value);
		} catch (Throwable t) {
			getSt().setStatus(false);
			return buildExceptionResponse(t, "Get counter '" + counterName + "' failed");
		}
			
		return map;	
	}
	
	public Map<String, ?> startMonitor(String appName) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("logLine", "Start monitor: " + (appName == null ? "" : appName));
		map.put("status", true);
		
		// An appName ending in ":battery" starts energy monitoring only and leaves the regular
		// monitoring data untouched.
		if(null != appName && appName.endsWith(":battery")){
			
			try {
				startEnergyMonitoring(appName);
				return map;
			} catch (Exception e) {
				return buildExceptionResponse(e, "Failed to start Energy monitoring");
			}
			
		}
		
		try {
			resetMonitoringData();
			if (appName != null && !appName.isEmpty())
				monitoredApplications.add(appName);
		}catch (RuntimeException e) {
			throw new InternalException(e, e.getMessage(), InternalException.USER_INPUT_ERROR);
		}

		try {
			String serialNumber = deviceGenericInfo.getSerialNumber();
			// The device alias is set to appName, which may be null.
			DeviceManager.getInstance().getDeviceBySerial(serialNumber).setAlias(appName);
		} catch (Throwable t) {
			return buildExceptionResponse(t,"Failed to start monitoring for app: " + appName);
		}
		
		return map;
	}
	
	
	/**
	 * @param appNameAndMetric in the format of <application>:<metric>;
	 *  only the <b>battery</b> metric is supported
	 */
	private void startEnergyMonitoring(String appNameAndMetric) {
		
		// Assumes the name contains ":"; without it, split[1] throws
		// ArrayIndexOutOfBoundsException. Text after a second ":" is ignored.
		String[] split = appNameAndMetric.split(":");
		
		String appName = split[0];
		String metric = split[1];
		
		if(! ("battery".equals(metric))){
			String errorMessage = "Unsupported metric '" + metric + "' for application '" + appName + "'";  
			log.warn(errorMessage);
			throw new InternalException(null, errorMessage, InternalException.USER_INPUT_ERROR);
		}
		
		String serialNumber = deviceGenericInfo.getSerialNumber();
		
		EnergyCsvManager monitoringData;
		
		
		
		// One EnergyCsvManager is kept per serial number, so starting again on the same device
		// uses the same manager.
		if(energyMonitoringData.containsKey(serialNumber)){
			monitoringData = energyMonitoringData.get(serialNumber);			
		}else{
			
			Device device = DeviceManager.getInstance().getDeviceBySerial(serialNumber);
			monitoringData = new EnergyCsvManager(device);
			energyMonitoringData.put(serialNumber, monitoringData);
		}
		
		monitoringData.startEnergyMonitoring(appName);		
	}
	
	private boolean validateProperty(String propName, String propValue) {
		if ("date".equalsIgnoreCase(propName)) {
			return validateDateProperty(propValue);
		} else if ("time".equalsIgnoreCase(propName)) {
			return validateTimeProperty(propValue);
		}
		return true;
	}

	private boolean validateTimeProperty(String time) {
		// Non-lenient parsing rejects out-of-range values such as "25.00". Trailing text after a
		// valid prefix is still accepted by parse.
		String timeFormat = "HH.mm";
		String message = "Time is invalid. Please use valid time in format "
				+ timeFormat.toUpperCase();
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormat);
			dateFormat.setLenient(false);
			dateFormat.parse(time);
		} catch (ParseException e) {
			getSt().setErrorMessage(message);
			log.warn(message);
			return false;
		}
		return true;
	}

	private boolean validateDateProperty(String date) {
		String dateFormat = "dd.MM.yyyy";
		String message = "Date is invalid. Please use valid date in format "
				+ dateFormat.toUpperCase();
		// "/" is accepted as a separator; for example "31/12/2020" becomes "31.12.2020" before
		// parsing.
		date = date.replace('/', '.');
		try {
			SimpleDateFormat dateFormatObj = new SimpleDateFormat(dateFormat);
			dateFormatObj.setLenient(false);
			dateFormatObj.parse(date);
		} catch (ParseException e) {
			getSt().setErrorMessage(message);
			log.warn(message);
			return false;
		}
		return true;
	}

	public Map<String, ?> setLanguagePropertiesFile(String filePath) {
		CommandResult2 commandResult = new CommandResult2();
		// This command reports through its own CommandResult2 rather than the shared status
		// object.
		disableSt();
		
		setCommandLogLine(commandResult,"Set language properties file to: " + filePath);
		commandResult.setStatus(true);
		
		try {		
			languageProperties.loadPropertiesFile(filePath);
		} catch (Throwable t) {
			return buildExceptionResponseWithSt(commandResult, t,"Failed to read properties file: " + filePath);
		}	
		return buildResponseWithSt(commandResult, 5);
	}
	
	@Override
	public Map<String, ?> closeKeyboard() {
		setCommandLogLine(getSt(),"Close keyboard");
		getSt().setStatus(true);
		// The screen is captured before the keyboard is reset.
		getSt().setScreen(getScreen(true));
		try {
			checkStop();
			getUiHandler().reset();
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to execute close keyboard");	
		}
		
		return buildResponse(5);		
	}
		
	public Map<String, ?> setMonitorTestState(String status) {
		setCommandLogLine(getSt(),"Set monitor test state: " + status);
		getSt().setStatus(true);
		getUiHandler().setMonitorTestState(status);
		return buildResponse(5);				
	}
	
	public Map<String, ?> setWebAutoScroll(boolean autoScroll) {
		setCommandLogLine(getSt(),"Web auto scroll set to: " + autoScroll);
		getSt().setStatus(true);
		webAutoScroll = autoScroll;
		return buildResponse(5);	
	}
	
	public Map<String, ?> setMonitorPollingInterval(int pollingInterval) {
		setCommandLogLine(getSt(),"Set monitor polling interval: " + pollingInterval);
		getSt().setStatus(true);
		getUiHandler().setPollingInterval(pollingInterval);
		return buildResponse(5);				
	}
	
	public Map<String, ?> setDefaultWebView(String uiLocator) {
		setCommandLogLine(getSt(),"Set default WebView locator: " + uiLocator);
		getSt().setStatus(true);
		// An empty locator clears the default WebView, so dumps go back to the device default. A
		// null locator throws.
		if(uiLocator.isEmpty()){
			defaultWebView = null;
		}else{
			defaultWebView = uiLocator;
		}
		return buildResponse(5);
	}	
	
		
	public Map<String, ?> getClientConfigurationFromUI() {
		try {
			setCommandLogLine(getSt(),"Get client configuration from UI");
			String[] configuration = controllerUI.promptConfiguration();
			getSt().setConfiguration(configuration );
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Throwable t) {
			return buildExceptionResponse(t,"Failed to get client configuration.");	
		}
	}
}
