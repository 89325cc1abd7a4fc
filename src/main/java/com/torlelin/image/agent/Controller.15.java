package com.torlelin.image.agent;
import com.torlelin.application.StudioConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.screenshot.ImageScreenShot;
import com.torlelin.device.screenshot.ScreenShot;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.DefaultUiHandler;
import com.torlelin.image.agent.cloud2.CloudServerConfigStore;
import com.torlelin.image.agent.cloudcache.CloudServerCache;
import com.torlelin.image.agent.report.PassFailReporter;
import com.torlelin.image.agent.report.ReportDataCollector;
import com.torlelin.image.agent.report.ReportEntry;
import com.torlelin.image.agent.report.ReportStorage;
import com.torlelin.image.agent.report.ReporterRegistry;
import com.torlelin.imagestudio.CloudServerConfig;
import com.torlelin.imagestudio.device.DeviceEventLog;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.manager.client.ManagerFileType;
import com.torlelin.manager.client.ManagerServerInteractions;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.monitor.energy.EnergyCsvManager;
import com.torlelin.report.model.TransactionTimer;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.StringHelper;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ThreadUtils;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Controller implements ElementQuery, AgentCommands {
	private static final Logger log = Logger.getLogger(Controller.class.getName());
	static AtomicInteger imageWritingTasks = new AtomicInteger(0);
	public static ControllerUI controllerUI = new ControllerUIImpl();
	private boolean inRecovery = false;
	private boolean clientReleased = false;
	private boolean currentlyVideoRecording = false;
	private String clientID = null;

	private PropertyGroupRegistry storedProperties;
	private Date monitorStartTime = null;

	private int appX = -1;
	private int appY = -1;
	private int appWidth = -1;
	private int appHeight = -1;
	private Map<String, Object> desiredCapabilities = null;
	private boolean managerReportSkip = false;

	private File controllerRunDataDir = null;

	private ReportStorage reportCollector;

	private TransactionTimer mTxManager = new TransactionTimer();
	private Boolean showImageInReportOnlyWhenError = null;
	private List<ReportEntry> reporters = null;
	Set<String> monitoredApplications = null;
	/**
	 * A set of device serial numbers that were ever bound to this controller
	 */
	private Set<String> everBoundDevicesSN = new HashSet<>();
	private LinkedHashMap<String, XPathListenerConfig> xpathListeners = new LinkedHashMap<>();
	private Map<String, EnergyCsvManager> energyMonitoringData = new HashMap<>();
	
	private ReportDataCollector dataCollectionReporter = null;
	private boolean addDataCollectReporting = false;
	private String managerTestId = null;
	private String managerTestUrl = null;
	private ConcurrentHashMap<String, Long> activeDevicesSN = new ConcurrentHashMap<>();
	private void addPositionStatesToResult(CommandResult2 res,
			HashMap<String, Object> posVal) {
		if (res.getElement() != null) {
			posVal.put("position", getPointString(res.getElement()
					.getPosition()));
			if (res.getElement().getCenter() != null) {
				posVal.put("center",
						getPointString(res.getElement().getCenter()));
				posVal.put("centerWinRelative",
						getPointString(getCenterPoint(res)));
			}
			if (res.getElement().getClickPoint() != null) {
				posVal.put("click",
						getPointString(res.getElement().getClickPoint()));
			}

			if (res.getElement().getScreenShot() != null) {
				if (hasPreScreenImage(res)) {
					res.getPreScreenShot().getImage().flush();
				}
				res.setPreScreenShot(res.getElement().getScreenShot());
			}

			posVal.put("color", res.getElement().getColor());
			posVal.put("bcolor", res.getElement().getBackgroundColor());
			if (res.getElement().getColorName() != null) {
				posVal.put("color.name", res.getElement().getColorName());
			}
			if (res.getElement().getBackgroundColorName() != null) {
				posVal.put("bcolor.name", res.getElement().getBackgroundColorName());
			}
			if (res.getElement().getFont() != null) {
				posVal.put("font", res.getElement().getFont());
			}
			posVal.put("width", res.getElement().getWidth());
			posVal.put("height", res.getElement().getHeight());
			posVal.put("font.size", res.getElement().getFontSize());
		}
	}
	private Point getCenterPoint(CommandResult2 res) {
		return new Point(res.getElement().getCenter().x - appX, res.getElement().getCenter().y - appY);
	}

	private static boolean hasIdentificationFailed(CommandResult2 res) {
		if (res.isElementNotFound()) {
			return true;
		}
		if (!(res.getException() instanceof InternalException)) {
			return false;
		}
		InternalException ex = (InternalException) res.getException();
		return InternalException.ELEMENT_IDENTIFICATION.equals(ex.getCauseId());
	}

	public Map<String, ?> report(String imageUrl, boolean status) {
		return report(null, imageUrl, status);
	}

	public Map<String, ?> report(String imageUrl, String text, boolean status) 
	{
	   String imageLoadError = null;
		if (imageUrl != null) {
			getSt().setScreenShot((ScreenShot) null); // drop previous image

			if (StringHelper.startsWithAny(imageUrl, new String[]{"file://", "http://", "https://"})) {
				try {
					final BufferedImage image = ImageIO.read(new URL(imageUrl));

					ImageScreenShot screenShot = new ImageScreenShot(image,
							0, null, imageUrl);
					getSt().setScreenShot(screenShot);
				} catch (Throwable t) {
					imageLoadError = "Failed to parse '" + imageUrl + "' as a valid URL";
					log.error(imageLoadError, t);
				}
			} else {
			    try {
                    final BufferedImage image = ImageIO.read(new File(imageUrl));

					ImageScreenShot screenShot = new ImageScreenShot(image,
							0, null, imageUrl);
					getSt().setScreenShot(screenShot);
                } catch (Throwable t) {
                    imageLoadError = "Failed to locate image in path: '" + imageUrl + "'";
                    log.error(imageLoadError, t);
                }
			}
		}
		getSt().setStatus(status);
		setCommandLogLine(getSt(), imageLoadError == null ? text : "(" + imageLoadError + ") " + text);
		Map<String, Object> responseMap = null;
		try {
			responseMap = buildResponse(5);
			 Map<String, Object> responseMap2=new HashMap<>(responseMap);
			 responseMap2.put("status", true);
			 return responseMap2;
		} catch (Exception e) {
			responseMap = buildExceptionResponse(e,
					"add response failed");
		}
		return responseMap;
	}

	private void waitForImagesToSave() {
	    // Number of miliseconds to try to wait before continuing. 
	    int timeToWaitOverall = 8000;
	    
	    long time = System.currentTimeMillis();
	    boolean keepTrying = true;
	    log.debug("Starting to wait for image files to be writen to disk.");
		int lastTasks = imageWritingTasks.get();

		while (keepTrying) {

			while (imageWritingTasks.get() > 0 && (System.currentTimeMillis() - time < timeToWaitOverall)) {
				try {
					// give image saving task a little time
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
		            break;
				}
			}
			
			if (imageWritingTasks.get() > 0 ) {
			    log.debug("Waited for " + timeToWaitOverall / 1000 + " sec");
			} else {
			    log.debug("All tasks ended!");
			}
			int currentTasks = imageWritingTasks.get();
			keepTrying = (currentTasks > 0 && (lastTasks > currentTasks));
			lastTasks = currentTasks;
			time = System.currentTimeMillis();
		}
	}

	public Map<String, ?> generateReport() {
		return generateReport(true);

	}

	public Map<String, ?> generateReport(boolean release) {
		return generateReport(release, null);
	}

	public Map<String, ?> generateReport(boolean release, String projectSettingsPath) {

		if (reporters == null) {
			return new HashMap<>();
		}
		disableSt();
		CommandResult2 res = new CommandResult2();
		getMonitorsData();

		if (currentlyVideoRecording)
			stopVideoRecord();

		try {
			res.setText(null);
			inRecovery = false;
			xpathListeners = new LinkedHashMap<String, XPathListenerConfig>();
			if (isShowImageInReport() && showImageInReportOnlyWhenError != null
					&& showImageInReportOnlyWhenError) {
				capture("End Test");
			} else {
				overwriteCommandLogLine(res, "End Test");
				res.setStatus(true);
				buildResponseWithSt(res, 5);
			}
			waitForImagesToSave();
		} catch (Exception e) {
			log.warn("Cannot capture image for End Test step", e);
		}
		
		if (isShowImageInReportOnlyWhenError()) {
			setShowPassImageInReportInt(true, res);
		}
		mTxManager.addTransactions(ReportStorage.getTransactions());
		String fileName = null;
		String pdfVersion = null;
		String path = null;
		double uploadTime = -1;
		if (reporters != null) {
		   List<Class> inclReps=new LinkedList<Class>();
           try {
                if(projectSettingsPath!=null && projectSettingsPath.startsWith("REPORTER_TYPES="))
                {
                    String reporterTypes[]=projectSettingsPath.split("REPORTER_TYPES=")[1].split(",");
                    projectSettingsPath=null;
                    Map<String, Class> classMap=ReporterRegistry.getInstance().getReporterTypes();
                    for (String rT:reporterTypes) {
                        Class searchedClass=classMap.get(rT);
                        if(!classMap.containsKey(rT))
                        {
                            log.error("No such reporter type: "+rT);
                        }
                        else{
                            inclReps.add(searchedClass);
                        }
                    }
                }   
	        } catch (Exception e) {
	            log.error("Failed to obtain requested reporter types", e);
	        }
			for (ReportEntry rep : reporters) {
			    if(!inclReps.isEmpty() && !inclReps.contains(rep.getClass()))  
			    {
			        continue;
			    }
				convertToAbsolutePath(rep);
				fileName = rep.generateReport();
				pdfVersion = rep.getPdfVersion();
				path = rep.getReportPath();
				double rUploadTime = rep.getUploadTime();
				if (rUploadTime != -1) {
					uploadTime = rUploadTime;
				}
			}
			reportCollector.addReportInfo(pdfVersion, path, uploadTime);
			reporters = null;
			controllerUI.onReportGenerated();
		}
		boolean alreadySetText = false;
		if (StudioConfig.legacyMode) {

		    	File repFile = new File(fileName);
		    	if(repFile.exists() && repFile.isDirectory()) {
			    	File headlessLogs = ProductSettings.getLogsFolder();
			    	try {
			    	    File headlessLogsZip=new File(repFile, "headless.logs.zip");
	                    com.torlelin.imagestudio.model.FileUtils.zipDirectory(headlessLogs, headlessLogsZip);
	                } catch (Exception e) {
	                    log.warn("Unable to zip log folder",e);
	                }                
		    	}			
			
			String url = AppConfiguration.getInstance().getProperty("manager.url");
			log.info("Headless generate reports. url: " + url + ", add data: " + addDataCollectReporting);
			
			if (isManagerSupported() && addDataCollectReporting) {

				ReporterData managerServerInfo = getReporterData();

				Properties prop = dataCollectionReporter.getProperties();
				if(desiredCapabilities != null) {
					
					for(String key: desiredCapabilities.keySet()) {
						
						if("password".equalsIgnoreCase(key)
								|| "accessKey".equalsIgnoreCase(key)) {
							continue;
						}
						
						prop.put(key, String.valueOf(desiredCapabilities.get(key)));
					}
					
					 PassFailReporter pfr = (PassFailReporter) reporters.stream().filter(e -> e instanceof PassFailReporter).findAny().orElse(null);
					 prop.put("status", pfr != null && pfr.isPassed() ? "pass" : "fail");
				}
				
				try {
					log.info("push to the reporting server: " + prop);
					
					if(!prop.containsKey("name")) {
						log.warn("No test name");
						prop.setProperty("name", "Untitiled");
					}
					if(managerTestId == null) {
						managerTestId = ManagerServerInteractions.createNewTest(prop, url, managerServerInfo.getUsername(),
								managerServerInfo.getPassword(), managerServerInfo.getProjectName());
						
						managerTestUrl = convertToUrl(url) + "/#/test/" + managerTestId;
						log.info("Test URL: " + managerTestUrl);
					}
					else {
						ManagerServerInteractions.updateTest(managerTestId, prop, url, managerServerInfo.getUsername(),
								managerServerInfo.getPassword(), managerServerInfo.getProjectName());
					}
					if (repFile.exists() && repFile.isDirectory()) {
						File zipFile = TempFileManager.getInstance().createTempFile2("testdata", ".zip", null, true);
						com.torlelin.utils.FileUtils.zip(repFile, zipFile);
						ManagerServerInteractions.uploadFileToManagerServer(zipFile, url, managerTestId,
								ManagerFileType.zip, managerServerInfo.getUsername(), managerServerInfo.getPassword(),
								managerServerInfo.getProjectName());
						res.setText(managerTestUrl);
						fileName = null;
						alreadySetText = true;
						zipFile.delete();
					}

				} catch (Exception e) {
					log.warn("Unable to publish result to reports",e);
				}
			}
		}
		
		boolean addPath=true;
        if (!StringUtils.isEmpty(projectSettingsPath)) {
            addPath=false;
            File projectSettings=new File(projectSettingsPath);
            if(projectSettings.isFile()) {
                try {
                    String result=controllerUI.updateExternalTool(projectSettings, fileName);
                    res.setStatus(true);
                    if(!alreadySetText)res.setText(result);                    
                } catch (InternalException e) {
                    res.setStatus(false);
                    res.setException(e);
                    res.setErrorMessage("Failed to Update/Create external tool entity: "+e.getMessage());
                } catch (Exception e) {
                    res.setStatus(false);
                    res.setException(new InternalException(e,"Failed to Update/Create external tool entity",InternalException.OPERATION_FAILURE));
                    res.setErrorMessage("Failed to Update/Create external tool entity: "+e.getMessage());
                }
            }
            else {
                res.setStatus(false);
                res.setErrorMessage("Failed to Update/Create external tool entity: please provide a full path to .properties file");
            }
        }
        else {
            res.setStatus(true);
            if (fileName == null) {
                fileName = "";
            }
            if(!alreadySetText) {
                res.setText(getClientPathFromLocalPath(fileName));
                addAdditionalHeadlessInfo(res, fileName, true);
            }
        }
		
		resetMonitoringData();

		if (release) {
			releaseController();
		} else {
			deleteImageResources();
		}
		loginfo("End Test");
		if(addPath && res.getText() != null && !res.getText().isEmpty()) {
		    try {
    		    if (!StudioConfig.legacyMode && !new File(res.getText()).exists()) {
    
                    res.setStatus(false);
    
                }
		    } catch (Exception e) {
		        log.warn("the report folder path- " + getSt().getText() + " is not exist",e);
		    }
		}
		return buildResponseWithSt(res, 1);
	}
	
	
	
	public ReporterData getReporterData() {
		CloudServerConfigStore store = new CloudServerConfigStore();
		CloudServerConfig config = store.load();
		String username = null;
		String password = null;
		String projectName = null;
		if (config != null) {
			username = config.getUserName();
			password = config.getPassword();
			String projectId = config.getLoginProjectId();
			if (projectId != null && !projectId.isEmpty()) {
				
				CloudServerCache cache = CloudServerCache.CACHE;
				projectName = cache.getProjects().getProjectName(config.getLoginProjectId());
			}
		}
		ReporterData managerServerInfo = new ReporterData();
		managerServerInfo.setUsername(username);
		managerServerInfo.setPassword(password);
		managerServerInfo.setProjectName(projectName);
		return managerServerInfo;
	}

	@Override
	public String createNewManagerTest() {
		if (!isManagerSupported()) {
			return null;
		}
		String url = AppConfiguration.getInstance().getProperty("manager.url");
		ReporterData managerServerInfo = getReporterData();
		Properties prop = new Properties();
		if(desiredCapabilities != null) {
			
			for(String key: desiredCapabilities.keySet()) {
				
				if("password".equalsIgnoreCase(key) 
						|| "accessKey".equalsIgnoreCase(key)) {
					continue;
				}
				
				prop.put(key, String.valueOf(desiredCapabilities.get(key)));
			}
		}
		
		try {
			log.info("push to the reporting server: " + prop);
			
			if(!prop.containsKey("name")) {
				log.warn("No test name");
				prop.setProperty("name", "Untitiled");
			}
			managerTestId = ManagerServerInteractions.createNewTest(prop, url, managerServerInfo.getUsername(),
					managerServerInfo.getPassword(), managerServerInfo.getProjectName());
			
			managerTestUrl = convertToUrl(url) + "/#/test/" + managerTestId;
			log.info("Test URL: " + managerTestUrl);
		} catch (Exception e) {
			log.warn("Unable to publish result to reports",e);
		}
		return managerTestId;
	}
	
	private boolean isManagerSupported() {
		if (managerReportSkip) {
			return false;
		}
		String url = AppConfiguration.getInstance().getProperty("manager.url");
		if (url == null || url.isEmpty()) {
			return false;
		}
		return true;
	}

	private String convertToUrl(String url) {
		if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
			
			int idx = url.lastIndexOf(':');
			if (idx < 0) {
				return "http://" + url;
			}
			String port = url.substring(idx + 1);
			if ("443".equals(port)) {
				return "https://" + url.substring(0, idx);
			}
			return "http://" + url;
		}
		return url;
	}

	public Map<String, ?> releaseClient() {
		releaseController();
		getSt().setStatus(true);
		setCommandLogLine(getSt(), "releaseClient");
		return buildResponse(1);
	}

	@Override
	public void releaseController() {
		log.info("Releasing controller clientId: " + clientID);
		releaseDevices();
		clientReleased = true;
		/**
		 * remove controller from the registry
		 */
        ControllerManager.getInstance().removeController(this);
		/**
		 * release agent license
		 */
		LicenseManager.getInstance().releaseLicense(clientID);
		deleteImageResources();
	}

	/**
	 * release all devices owned by this client
	 */
	private void releaseDevices() {
		releaseDevices(false, false);
		activeDevicesSN.clear();
	}
	
	private void releaseDevices(boolean retainFiles, boolean retainCache) {
		stopVideo(false);
		Set<Device> devicesToRelease = new HashSet<>();
		synchronized (activeDevicesSN) {
		    for (Device device : DeviceManager
		            .getInstance().getDevices()) {
	            
	            String deviceSN = device.getDeviceInfo().getSerialNumber();
	            if (deviceSN == null) {
	                continue;
	            }
		        
		        /**
		         * If this controller currently controls this device
		         */
			    if (ownsDeviceBySN(deviceSN)) {
		                devicesToRelease.add(device);
		                continue;
		            }
			    /**
			     * If it was once bound and the registry still maps it to this controller
			     */
			    if (everBoundDevicesSN.contains(deviceSN)) {
			        Controller controller = ControllerManager.getInstance().findControllerForDevice(deviceSN);
			        if (controller == this)    {
			            devicesToRelease.add(device);
			        }
			    }
			}
			for (Device device : devicesToRelease) {
			    try {
    				device.resetState();
    				if (device.isConnected()) {
    					if (device.isAudioPlaying()) {
    						/**
    						 * stop audio playback
    						 */
    						device.stopAudioPlay();
    					}
    					/**
    					 * refresh version string
    					 */
    					if (device.isVersionOutdated()) {
    						device.getVersionString();

    					}
    				}
    				/**
    				 * Touch up just in case we had touch down before
    				 */
    				try {
    					if (device.isTouchDown()) {
    						device.touchUp();
    					}
    				} catch (Exception e) {
    					log.warn("Failed to touch up while releasing Device.", e);
    				}
    				String releasedDeviceSerial = DeviceFinder
    						.getInstance().releaseDevice(device.getDeviceInfo().getName(), retainFiles, retainCache);
    				DeviceManager.removeDevice(device);
    				EnergyCsvManager energyManager = energyMonitoringData.get(device.getDeviceInfo().getSerialNumber());
    				if(null!=energyManager) {
    				    energyManager.stopMonitoring();
    				}
    				DeviceEventLog.addEvent(device, "Device has been released");
    
    				if (releasedDeviceSerial != null) {
    					storedProperties.removeDeviceProperties(releasedDeviceSerial);
    					unbindDeviceBySN(releasedDeviceSerial);
    				}

            } catch (Exception e) {
                log.error("Cannot release device: " + device.getDeviceInfo().getName(), e);
            }

			}
            everBoundDevicesSN.clear();
	    }
	}
	
	/**
	 * Deletes this controller's run data directory.
	 */
	private void deleteImageResources() {
		try {
			if (controllerRunDataDir != null
					&& controllerRunDataDir.exists()
					&& controllerRunDataDir.getName().toLowerCase()
							.startsWith("clientid")) {
				FileUtils.deleteDirectory(controllerRunDataDir);
			}
		} catch (IOException e1) {
			// retry once after a short pause
			ThreadUtils.sleep(200L);
			try {
				FileUtils.deleteDirectory(controllerRunDataDir);
				controllerRunDataDir.delete();
			} catch (IOException e) {
				log.warn("Cannot remove rundata dir", e);
			}
		}

	}

	private void getMonitorsData() {
		AppConfiguration config = (AppConfiguration) ProductSettings.getConfiguration();
		if (config != null) {
			if (config
					.getBooleanProperty(ProjectProperty.MONITORING_DISABLE)) {
				return;
			}
		}

		if (reporters == null || reporters.get(0) == null
				|| reporters.get(0).getReportFolder() == null)
			return;
		getMonitorsData(reporters.get(0).getReportFolder() + File.separator
				+ "monitor.csv", false);
	}

	public Map<String, ?> getMonitorsData(String path) {
	    return getMonitorsData(path, true);
	}
	
    public Map<String, ?> getMonitorsData(String path, boolean setInSt) {
        disableSt();
        CommandResult2 res = new CommandResult2();
        StringBuffer buf = new StringBuffer();
        synchronized (activeDevicesSN) {
        for (Device device : DeviceManager
                .getInstance().getDevices()) {
            if (device.getDeviceInfo() == null
                    || device.getDeviceInfo().getSerialNumber() == null) {
                /**
                 * Unable to identify this device since we do not know its serial.
                 */
                log.warn("Unable to get monitor data for device: "
                        + device.getDeviceInfo());
                continue;
            }
            
            if (!ownsDeviceBySN(device.getDeviceInfo().getSerialNumber())) {
                continue;
            }
			String serialNumber = device.getDeviceInfo().getSerialNumber();
			DeviceMonitor deviceMonitor = DeviceMonitorManager
					.getInstance().getMonitor(serialNumber);
			
			List<String> selectedApps = new ArrayList<String>();

			for (String app : monitoredApplications) {
				selectedApps.add(app);
			}

			String deviceData = deviceMonitor.exportCsv(
					monitorStartTime, selectedApps);
			if (deviceData != null && !deviceData.trim().isEmpty()) {
				buf.append(device.getDeviceInfo().getName());
				buf.append(",");
				buf.append("\n");
				buf.append(deviceData);
			}
			EnergyCsvManager energyManager = energyMonitoringData.get(serialNumber);
			if(null!=energyManager) {
			    buf.append(energyManager.getCsvData());
			}
		}
        }
		Map<String, Object> ret = null;
        if (setInSt) {
            setCommandLogLine(res, "Collect monitors information");
            res.setStatus(true);

            ret = buildResponseWithSt(res, 5);

            ret.put("text", buf.toString());
        }

		try {
			if (path != null && !path.isEmpty()) {
				FileUtils.writeStringToFile(new File(path), buf
						.toString());
			}
		} catch (Exception e) {
			log.warn("Failed to write to path: " + path, e);
		}

		return ret;
	}

    private boolean setWindowPosition(Rectangle rect) {
		if (rect == null) {
			loginfo("Windows position is NULL");
			return false;
		}
		if (getUiHandler() == DefaultUiHandler.getInstance()) {
			rect = DefaultUiHandler.adjustRectangle(rect);
		}
		if (appX != rect.x || appY != rect.y || appWidth != rect.width
				|| appHeight != rect.height) {
			appX = rect.x;
			appY = rect.y;
			appWidth = rect.width;
			appHeight = rect.height;

		}
		return true;
	}

    private Rectangle getWindow() {
    	if (appX == 0 && appY == 0 && appWidth == 0 && appHeight == 0) {
    		throw new InternalError(getAppTitle() + " wasn't identified");
    	}
    	
        return new Rectangle(appX, appY, appWidth, appHeight);
	}

}
