package com.torlelin.image.agent;

import com.torlelin.device.ActivityInfo;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceListBuilder;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.WebViewDumper;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.simulator.SimulatorReleaser;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.DeviceDriverManager;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.cloud2.CloudServerController;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.licenseutil.LicenseManager2;
import com.torlelin.utils.NoOpHandler;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.SupportDataCollector;
import com.torlelin.utils.ThreadWaits;
import com.torlelin.image.layoutTest.ElementKey;
import com.torlelin.image.layoutTest.LayoutTest;
import com.google.gson.Gson;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.xml.bind.DatatypeConverter;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class Controller implements ElementQuery, AgentCommands {
	private static final int CHANGE_SCREEN_OPERATION = (ProjectManager.getInstance().isPostImagesInReportEnabled()) ? 2 : 0;
	private static final Logger log = Logger.getLogger(Controller.class.getName());
	public static ImageStudioApi controllerUI = new ControllerUIImpl();
	private boolean inRecovery = false;
	private DumpNode lastDumpKeybord;
	private DumpNode lastDumpNonInstrumented;
	private String clientID = null;
	private DeviceGenericInfo deviceGenericInfo = null;
    private final Lock waitForDeviceLock = new ReentrantLock();
	private PropertyGroupRegistry storedProperties;
	private String appTitle1;
	private String textColor = null;
	private Set<String> everBoundDevicesSN = new HashSet<String>();
	private LinkedHashMap<String, XPathListenerConfig> xpathListeners = new LinkedHashMap<String, XPathListenerConfig>();
	private boolean duringLockDevice = false;
	private  ConcurrentHashMap<String, Long> activeDevicesSN = new ConcurrentHashMap<String, Long>();
	
	@Override
	public Map<String, ?> lockPreReservedDevice(int timeoutMs) {
		int millisSleep = 2500;
		int triesCount = 0;
		long t0 = System.currentTimeMillis();
		boolean isReady = CloudServerController.CONTROLLER.isReady();
		while (!isReady) {
			log.debug("lockPreReservedDevice : Trying to connect to the cloud server, waiting " + millisSleep + "ms to retry.");
			if (System.currentTimeMillis() - t0 > timeoutMs) {
				log.debug("Couldn't connect to cloud server after " + timeoutMs + ", continue without connection.",null);
				break;
			}
			ThreadWaits.sleep(millisSleep);
			isReady = CloudServerController.CONTROLLER.isReady();
		}
		Map<String, ?> map = null;
		
		String serialNumber = ProjectManager.getInstance().getHeadlessDevice();
		if (serialNumber == null || serialNumber.isEmpty()) {
			throw new InternalException(null, "Pre reserved device not found", InternalException.DEVICE_INTERACTION);
		}
		map = lockDevice("@serialnumber='" + serialNumber + "'");
		boolean lockStatus = (boolean) map.get("status");
		if (lockStatus == false) {
			releaseController();
			log.debug("Can't init device with serialNumber=" + serialNumber,null);
		}
		return map;
	}
	
	@Override
	public Map<String, ?> lockDevice(String query) {		
		CommandResult2 st = new CommandResult2();
        disableSt();
		checkStop();
		setCommandLogLine(st, "Lock Device by query: " + query);
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		CommandResult tempSt;
		resultMap.put("logLine", st.getLogLine());
		resultMap.put("status", false);
		try {
			duringLockDevice  = true;
			tempSt = DeviceFinder.getInstance().findDevice(query, null, clientID);
			resultMap.putAll(tempSt.toMap());
			if ((Boolean) resultMap.get("status")) {
				tryToLockDevice(resultMap, tempSt, st);
			}
            setSt(null);
		} catch (InternalException ex) {
			if (ex.getCause() instanceof XPathExpressionException) {
				resultMap.put("errorMessage", "Exception while compiling xpath");
				resultMap.put("validXPath", false);
				return resultMap;
			}
            return buildInternalExceptionResponse(st, ex, "Failed to lock device");

        } catch (Throwable t) {
            return buildExceptionResponseWithSt(st, t, "Failed to lock device");
		}
		finally {
			duringLockDevice  = false;
		}
        return resultMap;
	}

	private void tryToLockDevice(HashMap<String, Object> resultMap, CommandResult tempSt, CommandResult2 st) {
        waitForDeviceLock.lock();
        try {
			if (clientID!=null) {
				if (!clientID.toLowerCase().startsWith("localport")) {
					if (!verifyAppTitle(tempSt.getDeviceName())) {
					    log.warn("failed to try to lock a device");
						return;
					}
				}
			}
			DeviceDriver deviceUiHandle = DeviceDriverManager.getInstance().getDevice(tempSt.getDeviceName());
			if (null == deviceUiHandle || !(deviceUiHandle instanceof Device)) {
				return;
			}
			Map<String, Object> result = setDevice(tempSt.getDeviceName());
			Object status = result.get("status");
			if (status == null || !(Boolean.TRUE.equals(status))) {
				Object err = result.get("errorMessage");
				Object cause = result.get("cause");
				if (err != null) {
					throw new InternalException(null, err.toString(), InternalException.DEVICE_INTERACTION);
				}
				throw new InternalException(null, "Could not set device.", InternalException.DEVICE_INTERACTION);
			}
			matchLicense(st);
			resultMap.put("status", true);
			st.setText(deviceGenericInfo.toString());
			addTextToResult(st, resultMap);
		} finally{
            waitForDeviceLock.unlock();
        }
	}

	private void matchLicense(CommandResult2 st) {
		String projectName = getClientId();
		ArrayList<String> deviceToRelease = new ArrayList<>();
		synchronized (activeDevicesSN) {
		for (Device d: DeviceManager.getInstance().getDevices()) {
			String sn = d.getDeviceInfo().getSerialNumber();
			if (sn == null || !ownsDeviceBySN(sn)) {
				continue;
			}
			switch (d.getDeviceType()) {
			case ANDROID:
				if (!LicenseManager2.getInstance().hasLicense(LicenseFeature.ANDROID, projectName)) {
					deviceToRelease.add(d.getDeviceInfo().getName());
				}
				break;
			case IOS_APP:
			case IOS:
				if (!LicenseManager2.getInstance().hasLicense(LicenseFeature.IPHONE, projectName)) {
					deviceToRelease.add(d.getDeviceInfo().getName());
				}
				break;
			case BB:
				if (!LicenseManager2.getInstance().hasLicense(LicenseFeature.BLACKBERRY, projectName)) {
					deviceToRelease.add(d.getDeviceInfo().getName());
				}
				break;
			case WP8:
				if (!LicenseManager2.getInstance().hasLicense(LicenseFeature.WINDOWS_PHONE, projectName)) {
					deviceToRelease.add(d.getDeviceInfo().getName());
				}
				break;
			default:
				break;
			}
		}
		for (String deviceNameToRelease : deviceToRelease) {
			releaseDeviceRec(st, deviceNameToRelease, true, false, false);
		}
		}
	}
	

	@Override
	public Map<String, ?> releaseDevice(String deviceName, boolean releaseAgent, boolean removeFromList, boolean releaseFromCloud) {
		CommandResult2 st = new CommandResult2();
        disableSt();
		releaseDeviceRec(st, deviceName, releaseAgent, removeFromList, releaseFromCloud);
		return buildResponseWithSt(st, 1);
	}
	private void releaseDeviceRec(CommandResult2 st, String deviceName, boolean releaseAgent, boolean removeFromList, boolean releaseFromCloud) {
		synchronized (activeDevicesSN) {
		if ("*".equals(deviceName)) {
			setCommandLogLine(st, "Release devices: " + "" + ", " + "release agent: " + releaseAgent + ", remove from devices list: " + removeFromList + ", release from cloud: " + releaseFromCloud);
			releaseDeviceRec(st, getAppTitle(), true, removeFromList, releaseFromCloud);
			boolean hasActiveDevice = !activeDevicesSN.isEmpty() || !everBoundDevicesSN.isEmpty();
			if (hasActiveDevice) {
				releaseDevices(removeFromList, releaseFromCloud);
			}
			st.setStatus(true);
			return;
		}
		
		if (releaseDeviceRecIfSimulator(deviceName, removeFromList)) {
			log.debug("Release device was handled for simulator");
			st.setStatus(true);
			return;
		}
		
		DeviceDriver deviceUiHandle = getUiHandler();
		if(deviceName!=null){
			if(deviceName.isEmpty()){
				if (deviceUiHandle != null && deviceUiHandle instanceof Device){
					deviceName = deviceUiHandle.toString();
					DeviceManager.deactivate((Device) deviceUiHandle);
				}
			}
		}
		setCommandLogLine(st, "Release device: " + deviceName + ", " + "release agent: " + true + ", remove from devices list: " + removeFromList + ", release from cloud: " + releaseFromCloud);
		String sn = DeviceFinder.getInstance().releaseDevice(deviceName, removeFromList , releaseFromCloud);
		if (sn != null) {
			unbindDeviceBySN(sn);
			storedProperties.flushGroup(sn);
			if (appTitle1 != null && appTitle1.equals(deviceName)) {
				resetAppTitle();
			}
		}
		if (deviceUiHandle != null && deviceUiHandle instanceof Device) {
			LicenseManager2.getInstance().releaseLicense(deviceUiHandle.getDeviceType(), clientID);
		}

		// if controlling device was just released, print an end log line
		if (getUiHandler() == null && deviceUiHandle instanceof Device) {
			showCommandLogLineOnReleasedDevice((Device) deviceUiHandle);
		}
		st.setStatus(true);
		return;
		}
	}

	private boolean releaseDeviceRecIfSimulator(String deviceName, boolean removeFromList) {
		if (Platform2.isNotOsx()) {
			log.trace("release device if simulator - not OSX - simulator isn't supported");
			return false;
		}
		return SimulatorReleaser.INSTANCE.release(deviceName, removeFromList);
	}

	private void resetAppTitle() {
		this.appTitle1 = null;
	}

	
	
	public Map<String, ?> exit() {
		return seeTestClose();
	}
	protected Map<String, ?> seeTestClose() {
		controllerUI.exit();
        setCommandLogLine(getSt() ,"Close SeeTest");
        getSt().setStatus(true);
        return buildResponse(5);
	}
	@Override
	@Deprecated
	public Map<String, ?> pinch(boolean zoomIn, int x_, int y_, int amount) {
		return pinch(zoomIn, x_, y_, amount, false);
	}
	public Map<String, ?> pinch(boolean zoomIn, int x_, int y_, int amount, boolean horizontal) {
		setCommandLogLine(getSt(), "Pinch at x: " + x_ + ", y: " + y_ + ", in: " + zoomIn + ", horizontal: " + horizontal);
    	int x = x_;
    	int y = y_;
		try{
			boolean winActive = winActiveWait(getSt());
			int screenWidth = 200;
			int d = (amount + screenWidth) / 2 - 1;
	    	if( x==0 && y==0 ){
	    		// no point given: pinch at the middle of the screen
	    		Point p = p2cPoint(50);
		    	if(p!=null){
		    		x = p.x; 
		    		y = p.y;
		    	}else{
		    		x = 0; 
		    		y = 0;
		    		throw new Exception("Unable to perform pinch");
		    	} 
	    	}
	    	getSt().setScreen(getScreen(true));
	    	
	    	if(winActive == true){
				if (horizontal) {
					getSt().setStartPoint(new Point(x - d, y));
					getSt().setEndPoint(new Point(x + d, y));
				} else {
					getSt().setStartPoint(new Point(x, y - d));
					getSt().setEndPoint(new Point(x, y + d));
				}
				getSt().setPinchOut(!zoomIn);
				DeviceDriver device = getUiHandler();
				device.markPinch(getSt().getStartPoint(),getSt().getEndPoint(),true,zoomIn);
				boolean res = device.pinch(zoomIn,x, y, amount, horizontal);
				getSt().setPassed(res);
				getSt().setStatus(true);
				getSt().complete();
	    	}
		}catch(Throwable t){
            return buildExceptionResponse(t, "Failed to pinch at x: " + x + ", y: " + y);
		}
		
		return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
	}
	private Point p2cPoint(int percent){
		DeviceDriver device = getUiHandler();
		Point point = null;
		BufferedImage image = device.getScreen(false).getImage();
		if(image!=null){
			int width = image.getWidth();
			int height = image.getHeight();
			point = new Point(width*percent/100,height*percent/100);
		}
		return point;
	}
	public Map<String, ?> getContextList(){
		CommandResult2 st = new CommandResult2();
        disableSt();
        setCommandLogLine(st, "Get context list");
		try {
			checkStop();
			DeviceDriver deviceDriver = getUiHandler();
			if(!(getUiHandler() instanceof Device)){
				return buildInternalExceptionResponse(getSt(),
						new InternalException(null, "Cannot get context list when no device has been set as active", InternalException.USER_INPUT_ERROR), "");
			}
			AbstractDevice device = (AbstractDevice)deviceDriver;
			List<String> contexList = WebViewDumper.getContexts(device);
			st.setLines(contexList.toArray(new String[0]));
			st.setStatus(true);
		} catch (Throwable t) {
			return buildExceptionResponseWithSt(st, t, "Failed to get context list", 0);
		}
		return buildResponseWithSt(st, 5);
	}
	@Override
	public Map<String, ?> getDevicesInformation(){
		CommandResult2 st = new CommandResult2();
        disableSt();
        setCommandLogLine(st, "Get devices information");
		try {
			checkStop();
			st.setText(DeviceListBuilder.documentToString(DeviceListBuilder.buildDevicesDocument()));
			st.setStatus(true);
		} catch (Throwable t) {
			return buildExceptionResponseWithSt(st, t, "Failed to get devices information", 0);
		}
		return buildResponseWithSt(st, 5);
	}
	public Map<String, ?> getInstalledApplications(){
		setCommandLogLine(getSt(), "Get applications installed on the current device");	
		DeviceDriver deviceDriver = getUiHandler();
		// check if controlling device
		if(!(deviceDriver instanceof Device)){
			return buildInternalExceptionResponse(getSt(),
					new InternalException(null, "Cannot get application list when no device has been set as active", InternalException.USER_INPUT_ERROR), "");
		}
		Device device = DeviceManager.getInstance().getOrCreateDevice(getAppTitle());
		if (!device.isRotated()){
			return buildInternalExceptionResponse(getSt(),
					new InternalException(null, "Cannot get application list without USB connection", InternalException.USER_INPUT_ERROR), "");
		}
		try {
			checkStop();
			List<String> apps = deviceDriver.getAppList();
			getSt().setLines(apps.toArray(new String[0]));
			if(apps!=null) {
				getSt().setText("");
				for (String app : apps){
					getSt().setText(getSt().getText() + "\n" + app + ";");
				}
			}
			getSt().setStatus(true);
		} catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get applications installed on device");
		}
		return buildResponse(5);
	}
	public Map<String, ?> getCurrentApplicationName() {
        setCommandLogLine(getSt(), "Get the application name of the current running activity");
		Device device = DeviceManager.getInstance().getOrCreateDevice(getAppTitle());
		if (!device.isRotated()){
		    		return buildInternalExceptionResponse(getSt(),
								new InternalException(null, "Can not get application name without USB connection", InternalException.USER_INPUT_ERROR),
								"Can not get application list without USB connection");
		}
		try {
			checkStop();
			ActivityInfo activityInfo= getUiHandler().getRecorder();
			
			getSt().setText(activityInfo.getPackageName());
			String activity = activityInfo.getActivityName();
			if(activity!= null && !activity.isEmpty()) {
				getSt().addProperty("Current Activity", activity);
			}
			if(getSt().getText() == null) {
				getSt().setText("");
		}
			getSt().setStatus(true);
		} catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get applications installed on device");
		}
		return buildResponse(5);
	}
	
	public Map<String, ?> runLayoutTest(String layoutFileName) {
        setCommandLogLine(getSt() ,"Run Layout Test " + layoutFileName);	
		if(layoutFileName.isEmpty()){
			return buildInternalExceptionResponse(getSt(),
					new InternalException(null, "Can not validate layout, No layout file defined", InternalException.USER_INPUT_ERROR), "No layout file defined");
		}
		try {
			checkStop();
			LayoutTest layoutTest = new LayoutTest();
			layoutTest.loadFromFile(layoutFileName);
			initLayoutTestElements(layoutTest);			
			Map<String, Map<String, Object>> resutlt = layoutTest.toMap();
			StringBuilder sb = new StringBuilder();
			sb.append("Running Layout test '").append(layoutTest.getName()).append("'\n");
			getSt().setStatus(true);
			for (Map.Entry<String, Map<String, Object>> relation : resutlt.entrySet()) {
				
				relation.getValue().remove("Layout");
				sb.append("Relation ").append(relation.getKey()).append(" = ").append(String.valueOf(relation.getValue())).append('\n');
				
				for(Map.Entry<String, Object> value: relation.getValue().entrySet()){
					if("Layout_elements".equals(value.getKey())) {
						continue;
					}
					getSt().setStatus(getSt().isStatus() & Boolean.valueOf(value.getValue().toString()));
				}
			}

			getSt().setText(new Gson().toJson(resutlt));
			getSt().setLines(sb.toString().split("\n"));
			layoutTest.drawElements(getScreen(false));
			if (!getSt().isStatus()) {
				getSt().setErrorMessage(new Gson().toJson(resutlt));
				getSt().setPassed(false);
			}
		} catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to run layout validation");
		}
		
		return buildResponse(5);
	}
	
	private void initLayoutTestElements(LayoutTest layoutTest) {
		Map<String, Map<ElementKey, ImageRegion>> imageMap = layoutTest.createImageMap();
		Rectangle getWindow = getWindow();
		lastDumpKeybord = null;
		lastDumpNonInstrumented = null;
		for (String action : imageMap.keySet()) {
			Map<ElementKey, ImageRegion> map = imageMap.get(action);
			for (ElementKey ek : map.keySet()) {
				String elements = ek.id;
				int index = ek.i;
				ImageRegion location;
				
				try{
					location = waitForElementInt(action,  elements, index, 100, getWindow, checkZoneAndElement(action, elements)
							,10, null, textColor, null);
				}catch(Exception e){
					location = null;
				}
				map.put(ek, location);
			}
		}
	}
	public Map<String, ?> hybridClearCache(boolean cookies, boolean cache){
		setCommandLogLine(getSt() ,"Hybrid Clear Cache");
		try {
			checkStop();
			DeviceDriver device = getUiHandler();
			getSt().setStatus(device.clearBrowserData(cookies, cache));
		} catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to clear device browser cookies and/or cache");
		}
		return buildResponse(5);
	}
	public Map<String, ?> collectSupportData(String clientPathToSaveSupportInfo, String clientPathToAppiumLog,
											 String serialNumber, String projectPathConcernedInError, String reportDirConcernedInError, String imageFileConcernedInError) {
		return collectSupportDataInt(clientPathToSaveSupportInfo, clientPathToAppiumLog, serialNumber, projectPathConcernedInError, reportDirConcernedInError, imageFileConcernedInError,false, true, true);
	}
	@Override
	public Map<String, ?> collectSupportData(String clientPathToSaveSupportInfo, String clientPathToAppiumLog,
											 String serialNumber, String projectPathConcernedInError, String reportDirConcernedInError, String imageFileConcernedInError,
											 boolean collectLogs, boolean collectReport) {
		return collectSupportDataInt(clientPathToSaveSupportInfo, clientPathToAppiumLog, serialNumber, projectPathConcernedInError, reportDirConcernedInError, imageFileConcernedInError,false, collectLogs, collectReport);
	}
	
	private Map<String, ?> collectSupportDataInt(String clientPathToSaveSupportInfo, String clientPathToAppiumLog,
                                                 String serialNumber, String projectPathConcernedInError, String reportDirConcernedInError,
                                                 String imageFileConcernedInError, boolean fullTest, boolean isZip, boolean withReport){
		return collectSupportDataInt(clientPathToSaveSupportInfo, clientPathToAppiumLog, serialNumber, projectPathConcernedInError, reportDirConcernedInError, imageFileConcernedInError,fullTest, isZip, withReport, true, false);
	}

	private Map<String, ?> collectSupportDataInt(String clientPathToSaveSupportInfo, String clientPathToAppiumLog,
			String serialNumber, String projectPathConcernedInError, String reportDirConcernedInError,
			String imageFileConcernedInError, boolean fullTest, boolean isZip, boolean withReport, boolean collectLog, boolean forceProjectPathConcernedInError){
		try {
			setCommandLogLine(getSt(), "Collect support data");	
			Device deviceController = null;
			DeviceDriver device = DeviceDriverManager.getInstance().getDevice(serialNumber);
			if (null == device) {
				throw new InternalException(null, "Failed to identify device " + serialNumber, InternalException.DEVICE_INTERACTION);
			}
            if (device instanceof Device) {
             	deviceController = (Device)device;
            }
			String localPathToDumpSupportInfo = SupportDataCollector.getSupportZipPath(clientPathToSaveSupportInfo);
			File appiumLogFile = null;
			if (!clientPathToAppiumLog.equals("")) {
				appiumLogFile = new File(clientPathToAppiumLog);
			} 
			SupportDataCollector.collectSupportData(
					fullTest, 
					new File(localPathToDumpSupportInfo), 
					appiumLogFile,
					deviceController,
					projectPathConcernedInError, 
					reportDirConcernedInError, 
					imageFileConcernedInError,
					NoOpHandler.getInstance(),isZip,withReport, collectLog, forceProjectPathConcernedInError);
			localPathToDumpSupportInfo = saveToHeadlessDirectory(new File(localPathToDumpSupportInfo));
            addExternalClientToLocalMachineMapping(clientPathToSaveSupportInfo, localPathToDumpSupportInfo);
            addAdditionalHeadlessInfo(getSt(), localPathToDumpSupportInfo);
            getSt().addProperty("source", getClientPathFromLocalPath(localPathToDumpSupportInfo));
			getSt().setStatus(true);
        } catch (Exception e) {
			log.error("Collect support data failed!", e);
            getSt().setStatus(false);
        } 
		return buildResponse(5);
	}
	
	public Map<String, ?> addXPathListener(String type, String xpathValue) {
		XPathListenerConfig listenerConfig = new XPathListenerConfig();
		listenerConfig.type = type; 
		listenerConfig.xpath = valueToXPath(xpathValue, null);
		
		this.xpathListeners.put(type + ":"+ xpathValue, listenerConfig);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("status", true);
		return hashMap;
	}
	
	public Map<String, ?> removeXPathListener(String key) {
		this.xpathListeners.remove(key);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("status", true);
		return hashMap;
	}
	
	public Object getRemoteFile(String fileName, int waitForSeconds) {
		String absoluteFileName = convertToAbsolutePath(fileName);
		boolean isDir;
		File zipedReportFolder = null;
		File file = new File(absoluteFileName);
        long t0 = System.currentTimeMillis();
		try {
			boolean fileExist;
			do {
				fileExist = file.exists() && file.canRead();
				if (fileExist) {
					break;
				}
				Thread.sleep(20);
			} while (System.currentTimeMillis() - t0 < waitForSeconds);

			if (fileExist) {
				isDir = file.isDirectory();
				if (isDir) {
					zipedReportFolder = File.createTempFile("reportFolder", "zip");
					com.torlelin.utils.FileUtils.zip(file, zipedReportFolder);
					file = zipedReportFolder;
				}
				// files up to 10 MB are returned base64-encoded
				if (file.length() <= 10485760L) {
					FileInputStream fileInputStream = new FileInputStream(file);
					byte[] bs = IOUtils.toByteArray(fileInputStream);
					fileInputStream.close();
					return DatatypeConverter.printBase64Binary(bs);
				}
				throw new InternalException(null, "Remote file size is too big.", InternalException.INTERNAL_ERROR);
			}
            getSt().setErrorMessage("timeout waiting for file: " + absoluteFileName);
			getSt().setStatus(false);
		} catch (Exception e) {
            return buildExceptionResponse(e, "Failed to find file: " + absoluteFileName);

		} finally {
			FileUtils.deleteQuietly(zipedReportFolder);
		}
		return buildResponse(5);
	}
	
	public Map<String, ?> disableRecovery() {
		this.inRecovery = false;
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("status", true);
		return hashMap;
	}
}
