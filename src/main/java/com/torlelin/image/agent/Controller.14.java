package com.torlelin.image.agent;
import com.torlelin.cloudserver.api.NotEnoughTokensException;
import com.torlelin.application.StudioConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.FoundElement;
import com.torlelin.image.ImageController;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.WindowsDevice;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.report.ReportStorage;
import com.torlelin.image.agent.report.Reporter;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.imagestudio.model.SceneRegistry;
import com.torlelin.imagestudio.model.StudioModel;
import com.torlelin.imagestudio.params.CommandParameter;
import com.torlelin.licenseutil.LicenseInfo;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.recorder.ScreenshotFactory;
import com.torlelin.report.model.TransactionManager;
import com.torlelin.utils.ExceptionFormatter;
import com.torlelin.utils.NoOpHandler;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.ThreadWaits;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.text.translate.UnicodeEscaper;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

public class Controller implements AgentController, ImageController
{
    /**
     * This flag is 2 only when screen tracking is enabled at class load, otherwise 0. With 0,
     * testing or OR-ing it has no effect, so screen-change handling is switched off for the whole
     * run.
     */
    private static final int CHANGE_SCREEN_OPERATION = (StudioModel.getInstance().isScreenTrackingEnabled() ? 1 : 0) << 1;
    /**
     * This flag follows the same rule as CHANGE_SCREEN_OPERATION: 32 when screen tracking is
     * enabled, else 0, fixed when the class loads.
     */
    private static final int SCROLL_TO_FIND_OPERATION = (StudioModel.getInstance().isScreenTrackingEnabled() ? 1 : 0) << 5;
    private static final Logger log = Logger.getLogger(Controller.class.getName());
    public static ControllerUI controllerUI = new DefaultControllerUI();
    private int keySendDelay = -1;
    private int keyToKeyDelay = -1;
    private int defaultClickDownTime = 100;
    private boolean inRecovery = false;
    private boolean clientReleased = false;
    private String clientID = null;
    private DeviceGenericInfo deviceGenericInfo = null;
    private ScreenGrabber prevGrabber = null;
    private Date monitorStartTime = null;
    private String appTitle1;
    private int appX = -1;
    private int appY = -1;
    private int appWidth = -1;
    private int appHeight = -1;
    private int currentWindowId = -1;
    private ReportStorage reportCollector;
    private TransactionManager mTxManager = new TransactionManager();
    private int ocrZoom = -1;
    private String ocrTrainingPath = null;
    private String textColor = null;
    String textColor2 = null;
    private Boolean showImageInReport = null;
    private Boolean showImageInReportOnlyWhenError = null;
    private boolean addStepsToReport = true;
    private List<Reporter> reporters = null;
    private List<CommandParameter> currentCommandParams = null;
    private static String applicationPackage;
    private static String applicationVersion;

    public Map<String, ?> pressWhileNotFound(String zone, String object, int searchTimeout, String untilObject, int waitTimeout, int timeout2, int gestureDelay) {
        boolean nativeClick = false;
        boolean hasWebView = false;
        untilObject = this.modifyElementNameIfNeeded(untilObject);
        this.setCommandLogLine(this.getSt(), "Press on: '" + object + "' while '" + untilObject + "' not found in zone: " + zone);
        try {
            RecognitionMethod clickRecognitionMethod = this.checkZoneAndElement(zone, object);
            RecognitionMethod untilRecognitionMethod = this.checkZoneAndElement(zone, untilObject);
            if (this.winActiveWait(this.getSt())) {
                long startTime = System.currentTimeMillis();
                while (true) {
                    // The loop ends on timeout, when the until-element is found, or when the click
                    // target is missing. Only a found until-element sets the status to true.
                    if (System.currentTimeMillis() - startTime > (long)timeout2) {
                        this.getSt().setStatus(false);
                        this.getSt().setErrorMessage("Timeout while waiting for element: '" + untilObject);
                        log.debug("Operation timeout");
                        break;
                    }
                    log.debug("Search for " + untilObject);
                    FoundElement untilElement = this.waitForElementInt(zone, untilObject, waitTimeout, 500, this.getWindow(), untilRecognitionMethod, 0, null, this.textColor, null);
                    this.getSt().setFoundRegion(untilElement);
                    if (this.getSt().getFoundRegion() != null) {
                        log.debug("Find and quit " + untilObject);
                        this.getSt().setStatus(true);
                        break;
                    }
                    log.debug("Didn't find " + untilObject);
                    // The "nclick:" prefix (7 characters) is removed on the first pass. The flag
                    // stays set for later iterations, so the click method is chosen once per call.
                    if (object != null && object.toLowerCase().startsWith("nclick:")) {
                        nativeClick = true;
                        object = object.substring(7);
                        log.debug("Will use nclick");
                    }
                    if (nativeClick && clickRecognitionMethod.equals(RecognitionMethod.WEB)) {
                        hasWebView = true;
                    }
                    // When a native click targets a WEB element, the search is run with 2 in place
                    // of 0 for that argument.
                    FoundElement clickElement = this.waitForElementInt(zone, object, searchTimeout, 500, this.getWindow(), clickRecognitionMethod, hasWebView ? 2 : 0, null, this.textColor, null);
                    if (clickElement == null) {
                        log.debug("Click element wasn't found " + object);
                        this.getSt().setStatus(false);
                        this.buildElementNotIdentifiedErrorMessage(object);
                        break;
                    }
                    // A swipe at the element's corner is used when there is no element handle, or
                    // when the UI handler is not ready and this is not a native click. Otherwise
                    // the element is clicked directly.
                    if (!this.getUiHandler().isReady() && !nativeClick || clickElement.getElement() == null) {
                        this.getUiHandler().performSwipe(this.getAppTitle(), this.currentWindowId, clickElement.getCorner().x, clickElement.getCorner().y, 1, false, this.defaultClickDownTime);
                    } else {
                        clickElement.getElement().click();
                    }
                    try {
                        // Interruption during the gesture delay is ignored, so the loop continues
                        // until one of its own exit conditions is met.
                        Thread.sleep(gestureDelay);
                    }
                    catch (InterruptedException interruptedException) {}
                }
            }
            return this.buildResponse(4 | 1);
        }
        catch (Throwable t) {
            return this.buildExceptionResponse(t, "Failed to wait for: " + untilObject, 4 | 1);
        }
    }

    public Map<String, ?> sendWhileNotFound(String item, String zone, String element, int millisInZone, int intervalMillis) {
        return this.sendWhileNotFound(item, zone, element, 0, millisInZone, intervalMillis);
    }

    public Map<String, ?> sendWhileNotFound(String item, String zone, String element, int instance, int millisInZone, int intervalMillis) {
        element = this.modifyElementNameIfNeeded(element);
        this.setCommandLogLine(this.getSt(), "Send: '" + item + "' while '" + element + "' not found in zone: " + zone);
        try {
            RecognitionMethod untilRecognitionMethod = this.checkZoneAndElement(zone, element);
            if (this.winActiveWait(this.getSt())) {
                long startTime = System.currentTimeMillis();
                while (true) {
                    // checkStop is called each round so that a stop request can end the loop
                    // before the timeout.
                    this.checkStop();
                    if (System.currentTimeMillis() - startTime > (long)millisInZone) {
                        this.getSt().setStatus(false);
                        this.getSt().setErrorMessage("Timeout while waiting for element: '" + element);
                        break;
                    }
                    // intervalMillis is used both as the wait per search and as the sleep after
                    // each gesture, so one round can take about twice that.
                    FoundElement untilElement = this.waitForElementInt(zone, element, instance, intervalMillis, this.getWindow(), untilRecognitionMethod, 0, null, this.textColor, null);
                    this.getSt().setFoundRegion(untilElement);
                    if (this.getSt().getFoundRegion() != null) {
                        this.getSt().setStatus(true);
                        break;
                    }
                    this.getUiHandler().performGesture(item, this.getAppTitle(), this.currentWindowId, false, this.keySendDelay, this.keyToKeyDelay);
                    ThreadWaits.sleep(intervalMillis);
                }
            }
            // A gesture may change the screen, so a screen-change flag is set in the normal
            // response. The error path leaves it out.
            return this.buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
        }
        catch (Throwable t) {
            return this.buildExceptionResponse(t, "Failed to send: " + item + " while " + element + " not found", 4 | 1);
        }
    }

    public Map<String, ?> sleep(int durationMillis) {
        this.setCommandLogLine(this.getSt(), "Sleep for: " + durationMillis + " milliseconds");
        try {
            // An interrupt only shortens the sleep. The command still captures the screen
            // afterwards and reports success.
            Thread.sleep(durationMillis);
        }
        catch (InterruptedException interruptedException) {
        }
        try {
            this.getSt().setScreen(this.getScreen(true));
        }
        catch (Exception e) {
        }
        this.getSt().setStatus(true);
        return this.buildResponse(4);
    }

    public Map<String, ?> startStepsGroup(String groupName) {
        // groupName must not be null. An empty name logs no quotes.
        this.setCommandLogLine(this.getSt(), "Start steps group " + (groupName.isEmpty() ? "" : "'" + groupName + "'"));
        this.getSt().setStatus(true);
        Map<String, Object> result = this.buildResponse(0);
        result.put("caption", groupName);
        return result;
    }

    public Map<String, ?> stopStepsGroup() {
        this.setCommandLogLine(this.getSt(), "Stop steps group");
        this.getSt().setStatus(true);
        return this.buildResponse(0);
    }

    public Map<String, ?> startTransaction(String transactionName) {
        if (transactionName == null || transactionName.trim().isEmpty()) {
            throw new InternalException(null, "name argument is empty", InternalException.USER_INPUT_ERROR);
        }
        this.setCommandLogLine(this.getSt(), String.format("Start transaction '%s'", transactionName));
        // Starting a transaction that has already started is ignored, and it keeps its first
        // start.
        if (!this.mTxManager.isStarted(transactionName)) {
            this.mTxManager.start(transactionName);
        }
        this.getSt().setStatus(true);
        Map<String, Object> result = this.buildResponse(0);
        result.put("name", transactionName);
        return result;
    }

    public Map<String, ?> endTransaction(String transactionName) {
        if (transactionName == null || transactionName.trim().isEmpty()) {
            throw new InternalException(null, "name argument is empty", InternalException.USER_INPUT_ERROR);
        }
        this.setCommandLogLine(this.getSt(), String.format("End transaction '%s'", transactionName));
        // Ending a transaction that was never started writes no file but still reports success.
        if (this.mTxManager.isStarted(transactionName)) {
            File metadataFile = ReportStorage.createReportFile();
            this.mTxManager.stopAndSave(metadataFile, transactionName);
        }
        this.getSt().setStatus(true);
        return this.buildResponse(0);
    }

    private Map<String, Object> buildInternalExceptionResponse(CommandResult2 result, InternalException e, String message) {
        if (!(e instanceof StopException)) {
            ErrorReporter.getInstance().logError(e);
            result.setException(e);
            result.setStatus(false);
            // A message already set on the result is kept. The wrapper message is built only when
            // there is none. When that text is still null, the exception's own message is used.
            if (result.getErrorMessage() == null) {
                result.setErrorMessage(message + (e != null ? ". " + e.getMessage() : ""));
                if (e != null && e instanceof SeeTestInternalError) {
                    result.setErrorMessage(message + ". " + e.getMessage());
                } else if (e != null && e instanceof RuntimeException && e.getCause() != null) {
                    result.setErrorMessage(message + ". " + e.getMessage() + ". " + e.getCause().getMessage());
                }
                if (result.getErrorMessage() == null) {
                    result.setErrorMessage(result.getException().getMessage());
                }
            }
        }
        return this.buildResponseWithSt(result, 1 | 4);
    }

    private Map<String, Object> buildExceptionResponse(Throwable e, String message) {
        return this.buildExceptionResponseWithSt(this.getSt(), e, message, 1);
    }

    private Map<String, Object> buildExceptionResponse(Throwable e, String message, int flags) {
        return this.buildExceptionResponseWithSt(this.getSt(), e, message, flags);
    }

    private Map<String, Object> buildExceptionResponseWithSt(CommandResult2 result, Throwable e, String message) {
        return this.buildExceptionResponseWithSt(result, e, message, 1);
    }

    private Map<String, Object> buildExceptionResponseWithSt(CommandResult2 result, Throwable e, String message, int flags) {
        // The device counts as offline unless the exception is already a device-interaction
        // InternalException or verifyDeviceConnected reports the device as connected. In the
        // offline case "The device is offline" is appended to the message with no separator,
        // except for token shortage, and an InternalException is retagged as a device-interaction
        // cause.
        if (!(e instanceof InternalException && ((InternalException)e).getCauseId().equalsIgnoreCase(InternalException.DEVICE_INTERACTION) || this.verifyDeviceConnected(this.getAppTitle()))) {
            if (!(e instanceof NotEnoughTokensException)) {
                message = message + "The device is offline";
            }
            if (e instanceof InternalException) {
                ((InternalException)e).setCauseId(InternalException.DEVICE_INTERACTION);
            }
        }
        if (e instanceof InternalException) {
            return this.buildInternalExceptionResponse(result, (InternalException)e, message);
        }
        // An XPath listener hit is not a failure. It marks the controller as in recovery, sets the
        // status to true and records "type:xpath" so that the response carries "xpathFound".
        if (e instanceof XPathListenerException) {
            this.inRecovery = true;
            result.setStatus(true);
            result.setXPathFound(((XPathListenerException)e).listener.type + ":" + ((XPathListenerException)e).listener.xpath);
        } else if (!(e instanceof StopException)) {
            ErrorReporter.getInstance().logError(e);
            result.setException(e);
            result.setStatus(false);
            if (result.getErrorMessage() == null) {
                result.setErrorMessage(message + (e != null ? ": " + e.getMessage() : "."));
                if (e != null && e instanceof SeeTestInternalError) {
                    result.setErrorMessage(message + ". " + e.getMessage());
                } else if (e != null && e instanceof RuntimeException && e.getCause() != null && e.getCause().getMessage() != null) {
                    result.setErrorMessage(message + ". " + e.getCause().getMessage());
                }
            }
        }
        return this.buildResponseWithSt(result, flags);
    }

    private Map<String, Object> buildResponseFromCommandAction(BaseCommand action) {
        return this.buildResponseWithSt(action.getSt(), action.getCommandId());
    }

    private Map<String, Object> buildResponse(int flags) {
        return this.buildResponseWithSt(this.getSt(), flags);
    }

    /**
     * Every command ends here. After the map is built, the current result is cleared
     * (setSt(null)), the key delays go back to -1 and, when bit 1 is set, the OCR settings are
     * dropped, so later calls start from defaults.
     */
    private Map<String, Object> buildResponseWithSt(CommandResult2 result, int flags) {
        // A scroll-to-find operation always counts as a screen change as well, so a result flagged
        // only with SCROLL_TO_FIND_OPERATION still takes the screen-change path.
        boolean scrollToFind = (flags & SCROLL_TO_FIND_OPERATION) != 0;
        boolean screenChanged = (flags & CHANGE_SCREEN_OPERATION) != 0 || scrollToFind;
        // 4: grab the screen before reporting, 16: always add the scene capture
        boolean useDirectRead = (flags & 4) != 0;
        boolean useForceRead = (flags & 16) != 0;
        HashMap<String, Object> resultsMap = new HashMap<String, Object>();
        DeviceDriver uiHandler = this.getUiHandler();
        for (Map.Entry<String, Object> entry : result.getExtras().entrySet()) {
            resultsMap.put(entry.getKey(), entry.getValue());
        }
        result.setLogLine(result.getErrorMessage());
        this.setStatusToLog(result);
        this.addTextArrayToResult(result, resultsMap);
        this.addMetaDataToResult(result, resultsMap);
        if (this.isShowImageInReport()) {
            this.setPreScreen(result, uiHandler, useDirectRead);
        }
        this.addMonitorsSummaryToResult(result, uiHandler);
        this.addLogToResult(result, resultsMap);
        this.setOCRParams(flags);
        this.keySendDelay = -1;
        this.keyToKeyDelay = -1;
        this.addErrorsToResult(result, resultsMap);
        this.addTextToResult(result, resultsMap);
        resultsMap.put("report", result.isReport());
        this.addClientReleasedToResult(resultsMap);
        this.addPositionStatesToResult(result, resultsMap);
        // Scene capture runs when steps are reported with images shown, or whenever flag 16 forces
        // it, even with no reporters.
        if (this.addStepsToReport && this.reporters != null && this.isShowImageInReport() || useForceRead) {
            this.addSceneCaptureToResult(result, flags, uiHandler, resultsMap, screenChanged, scrollToFind);
        }
        this.addWinTitleToResult(resultsMap, "WinTitle", this.appTitle1);
        resultsMap.put("port", "N/A");
        resultsMap.put("clientID", this.clientID);
        resultsMap.put("product.version", LicenseInfo.getInstance().getProductVersion());
        this.addClientIDToResult(resultsMap);
        this.addXPathToResult(result, resultsMap);
        resultsMap.put("found", result.isFound());
        int stepIndex = -1;
        if (this.reporters != null && this.addStepsToReport) {
            // A result that explicitly sets "report" to false is left out of the reporters but is
            // still stored in reportCollector. With several reporters, "step.index" holds the
            // index returned by the last one.
            if (!resultsMap.containsKey("report") || Boolean.TRUE.equals(resultsMap.get("report"))) {
                for (Reporter reporter : this.reporters) {
                    reporter.setApplicationVersion(applicationVersion);
                    reporter.setApplicationPackage(applicationPackage);
                    stepIndex = reporter.addToReport(resultsMap, this.deviceGenericInfo, this.monitorStartTime, this.currentCommandParams);
                }
                resultsMap.put("step.index", stepIndex);
            }
            this.reportCollector.store(resultsMap);
        }
        // The screenshot's image resources are flushed once the map has been built, since the map
        // and the reports no longer read the pixels after this point.
        if (this.hasPreScreenImage(result)) {
            result.getScreen().getImage().flush();
        }
        // A seat on the current license is released after every response built while a non-empty
        // clientID is set.
        if (this.clientID != null && !this.clientID.isEmpty()) {
            LicenseManager3.getCurrentLicense().releaseSeat();
        }
        this.addUnhandledReportAttributesToLog(resultsMap);
        this.setCommandLineAtReflectionAndVideo("");
        this.setSt(null);
        return resultsMap;
    }

    private void addClientIDToResult(HashMap<String, Object> map) {
        if (this.clientID != null) {
            map.put("clientID", this.clientID);
        }
    }

    private void addXPathToResult(CommandResult2 st2, HashMap<String, Object> resultMap) {
        if (st2.getXPathFound() != null) {
            resultMap.put("xpathFound", st2.getXPathFound());
            st2.setXPathFound(null);
        }
    }

    private void addWinTitleToResult(HashMap<String, Object> resultMap, String key, String value) {
        if (value != null) {
            resultMap.put(key, value);
        }
    }

    private void addClientReleasedToResult(HashMap<String, Object> resultMap) {
        if (this.clientReleased) {
            resultMap.put("clientReleased", this.clientReleased);
        }
    }

    private void addTextToResult(CommandResult2 st, HashMap<String, Object> resultMap) {
        if (st.getText() != null) {
            resultMap.put("text", UnicodeEscaper.above(55296).translate(st.getText()));
        }
    }

    private void addTextArrayToResult(CommandResult2 st, HashMap<String, Object> resultMap) {
        if (st.getTextArray() != null) {
            resultMap.put("textArray", st.getTextArray());
        }
    }

    private void addLogToResult(CommandResult2 st, HashMap<String, Object> resultMap) {
        if (st.getLogLine() != null) {
            resultMap.put("logLine", st.getLogLine());
        }
    }

    private void addMonitorsSummaryToResult(CommandResult2 st, DeviceDriver rc) {
        try {
            if (rc != null) {
                // The OS version, when present, is appended to the log line in parentheses. Any
                // failure here is ignored so that building the response is not blocked.
                String perfLog = rc.getOsVersion();
                if (perfLog != null && !perfLog.isEmpty()) {
                    st.setLogLine(st.getLogLine() + "\t(" + perfLog + ")");
                }
            }
        }
        catch (Exception e) {
        }
    }

    private void setPreScreen(CommandResult2 st, DeviceDriver rc, boolean prevScreenFault) {
        if (rc != null && prevScreenFault && this.canGetScreen(st, rc)) {
            try {
                st.setScreen(this.getScreenFrom(rc, false));
            }
            catch (Exception e) {
                log.warn("Cannot get image from device when building response", e);
            }
        }
    }

    private boolean canGetScreen(CommandResult2 st, DeviceDriver rc) {
        if (rc instanceof AbstractDevice && ((AbstractDevice)rc).getStatus() == DeviceStatus.Error) {
            return false;
        }
        return this.isNotImageCaptured(st) && (this.commandErrorWithPermission(st, rc) || !st.isStatus() && this.getNonWPEmulator(rc));
    }

    private boolean isNotImageCaptured(CommandResult2 st) {
        return st.getScreen() == null || st.getScreen().getImage() == null;
    }

    private boolean commandErrorWithPermission(CommandResult2 st, DeviceDriver rc) {
        // This is true when the command failed or when error-only images are enabled, but never
        // for an emulator other than WP8.
        return (!st.isStatus() || this.showImageInReportOnlyWhenError != null && this.showImageInReportOnlyWhenError.booleanValue()) && !this.getNonWPEmulator(rc);
    }

    private void addUnhandledReportAttributesToLog(HashMap<String, Object> resultMap) {
        for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
            if (entry.getValue() != null) continue;
            log.warn("Value for key " + entry.getKey() + " is null !!!");
        }
    }

    private void addSceneCaptureToResult(CommandResult2 st, int flags, DeviceDriver rc, HashMap<String, Object> resultMap, boolean screenChanged, boolean scrollToFind) {
        ImageRenderer image = null;
        // Nothing is drawn without a captured screen. A passing step is also skipped when
        // isShowImageInReportOnlyWhenError() is true, which is the case when the Boolean field is
        // explicitly false.
        if (!this.hasPreScreenImage(st) || st.isStatus() && this.isShowImageInReportOnlyWhenError()) {
            return;
        }
        CommandResult2 drawLayersSt = null;
        // For scroll-to-find, the cursor and found region are rendered into a separate overlay
        // image for beWaitingForScreen. The main drawer then gets only the offset, anchor and
        // screen, so the found region is not drawn twice.
        if (scrollToFind && st != null) {
            drawLayersSt = new CommandResult2();
            drawLayersSt.setOffset(st.getOffset());
            drawLayersSt.setAnchor(st.getAnchor());
            drawLayersSt.setScreen(st.getScreen());
            CommandResult2 overridenSt = new CommandResult2();
            overridenSt.setDrawCursor(st.isDrawCursor());
            overridenSt.setFoundRegion(st.getFoundRegion());
            overridenSt.setScreen(st.getScreen());
            ImageRendererBuilder layersBuilder = ImageRenderer.builder();
            this.setEditingBuilderSettings(overridenSt, rc, layersBuilder);
            image = layersBuilder.setCursor(st.getScenePosition()).build();
        } else {
            drawLayersSt = st;
        }
        ImageRendererBuilder builder = ImageRenderer.builder();
        // Rendering and saving happen only once the application bounds are known (both width and
        // height above 0). Before that, no image or failure scene is added.
        if (this.appWidth > 0 && this.appHeight > 0) {
            this.addAppBounds(resultMap);
            if (st != null) {
                this.setEditingBuilderSettings(drawLayersSt, rc, builder);
            }
            if (screenChanged) {
                this.prevGrabber = this.beWaitingForScreen(resultMap, image);
            }
            ImageRenderer mainDrawer = builder.setCursor(st.getScenePosition()).build();
            // Flag 8 suppresses appending definitions to the saved image.
            boolean appendDefs = (flags & 8) == 0;
            if (!this.clientReleased) {
                this.saveImage(st.getScreen(), mainDrawer, resultMap, "outFile", appendDefs);
            }
            if (!st.isStatus() && Controller.hasIdentificationFailed(st)) {
                try {
                    String sceneName = st.getScreen().getName();
                    DeviceDriver driver = this.getUiHandler();
                    Scene journey = driver instanceof Device ? ScreenshotFactory.exportScreenshot((Device)driver, (File)null, true, (ProgressListener)NoOpHandler.getInstance()) : ScreenshotFactory.saveScreenshotAt(driver, null, sceneName);
                    SceneRegistry.register(journey);
                    try {
                        URIBuilder uriBuilder = new URIBuilder();
                        uriBuilder.setScheme("scene").setHost("localhost");
                        String journeyPath = journey.getFile().getAbsolutePath();
                        uriBuilder.addParameter("pathToSceneImage", journeyPath);
                        uriBuilder.addParameter("m_A_i_N__p_A_g_E__u_R_l", "");
                        resultMap.put("linkToDump", uriBuilder.build().toASCIIString());
                        resultMap.put("pathToSceneImage", journeyPath);
                    }
                    catch (Exception e) {
                        log.error("Could not create URI scene for project " + StudioModel.getInstance().getProject().getProjectDirectory().getAbsolutePath() + " scene " + journey.getFile().getAbsolutePath(), e);
                    }
                }
                catch (Exception e) {
                    log.error("Failed to capture the current scene", e);
                }
            }
        }
    }

    private void setEditingBuilderSettings(CommandResult2 st, DeviceDriver rc, ImageRendererBuilder builder) {
        builder.setDrawCursor(st.isDrawCursor()).setOffset(st.getOffset()).setAnchor(st.getAnchor()).setCursor(st.getCursor()).setClip(st.getClip()).setDrawMarkers(st.isDrawMarkers()).setFoundRegion(st.getFoundRegion());
        // The application window region is used only for the Windows device. Other devices use the
        // full screen size.
        if (WindowsDevice.getInstance() == rc) {
            builder.setRegion(this.appX, this.appY, this.appWidth, this.appHeight);
        } else {
            builder.setRegion(0, 0, st.getScreen().getWidth(), st.getScreen().getHeight());
        }
    }

    private void addAppBounds(HashMap<String, Object> resultMap) {
        // The bounds are given as top,left,bottom,right. For example, x=10, y=20, width=300,
        // height=400 gives "20,10,420,310".
        resultMap.put("appBounds", String.valueOf(this.appY) + "," + String.valueOf(this.appX) + "," + String.valueOf(this.appY + this.appHeight) + "," + String.valueOf(this.appX + this.appWidth));
    }

    private boolean hasPreScreenImage(CommandResult2 st) {
        return st.getScreen() != null && st.getScreen().getImage() != null;
    }

    private boolean isShowImageInReport() {
        // A null setting counts as false, so images are off unless they are set explicitly.
        return this.showImageInReport != null && this.showImageInReport != false;
    }

    private boolean isShowImageInReportOnlyWhenError() {
        return this.showImageInReportOnlyWhenError != null && this.showImageInReportOnlyWhenError == false;
    }

    private void addErrorsToResult(CommandResult2 st, HashMap<String, Object> resultMap) {
        if (st.getErrorMessage() != null) {
            // Error messages are cut down by handleLongExceStr with a limit of 200 before they are
            // reported.
            st.setErrorMessage(Controller.handleLongExceStr(st.getErrorMessage(), 200));
            resultMap.put("errorMessage", st.getErrorMessage());
        }
        if (st.getException() != null) {
            resultMap.put("exception", ExceptionFormatter.format(st.getException()));
            // A cause of "UNKNOWN" is reported for any exception that is not an InternalException.
            String cause = "UNKNOWN";
            if (st.getException() instanceof InternalException) {
                cause = ((InternalException)st.getException()).getCauseId();
            }
            resultMap.put("cause", cause);
        }
    }

    private void setOCRParams(int commandId) {
        if ((commandId & 1) != 0) {
            this.textColor = null;
            this.textColor2 = null;
            this.ocrTrainingPath = null;
            this.ocrZoom = -1;
        }
    }

    private void setStatusToLog(CommandResult2 st) {
        if (!StudioConfig.headless) {
            log.debug(this.clientID + ": Controller: " + st.getLogLine() + ", status: " + st.isStatus());
        } else {
            log.debug(this.clientID + ": Controller: status: " + st.isStatus());
        }
    }

    private boolean getNonWPEmulator(DeviceDriver rc) {
        return rc.isEmulator() && rc.getDeviceType() != DeviceType.WP8;
    }

    private void addMetaDataToResult(CommandResult2 st, HashMap<String, Object> resultMap) {
        // The elapsed time is cast to int, which overflows for commands longer than about 24.8
        // days.
        resultMap.put("time", (int)(System.currentTimeMillis() - st.getStartTime()));
        // The scenario index is 1-based: the current script command count plus one.
        resultMap.put("scenarioIndex", controllerUI.getScriptCommandCount() + 1);
        resultMap.put("status", st.isStatus());
    }
}
