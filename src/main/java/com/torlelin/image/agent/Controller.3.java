package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceController;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.DeviceRegistry;
import com.torlelin.image.ElementRecord;
import com.torlelin.image.FileImageItem;
import com.torlelin.image.ImageItem;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.ZoneController;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.agent.appiphone.uinative.TextDumper;
import com.torlelin.image.agent.report.DataCollectionReporter;
import com.torlelin.image.agent.report.ReportEntry;
import com.torlelin.image.agent.report.ReportRegistry;
import com.torlelin.image.agent.report.ReportStorage;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.settings.DefaultSettings;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.ZoneManager;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.ThreadWaits;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class Controller implements ElementQuery, AgentCommands {
    private static final Logger log = Logger.getLogger(Controller.class.getName());
    private static boolean stop = false;
    private String clientID = null;
    private String defaultWebView;
    private ZoneController zoneController;
    private String projectBaseDirectory;
    private boolean focused = false;
    private File controllerRunDataDir = null;

    private int currentWindowId = -1;
    private Integer clickTimeout = 10000;
    private String language = null;
    private ReportStorage reportCollector;

    private int sensitivity = 0;
    private int ocrZoom = -1;
    private boolean ocrProcessAll = false;
    private String ocrTrainingPath = null;
    private String textColor = null;
    String textColor2 = null;

    private Boolean showImageInReport = null;
    private Boolean showImageInReportOnlyWhenError = null;
    private List<ReportEntry> reporters = null;
    private DataCollectionReporter dataCollectionReporter = null;
    private boolean addDataCollectReporting = false;

    public Map<String, Object> getCoordinateColor(int x, int y) {
        try {
            setCommandLogLine(getSt(), "Get color in coordinate (" + x + "," + y + ")");
            getSt().setScreen(getScreen(false));
            int screenWidth = getSt().getScreen().getWidth();
            int screenHeight = getSt().getScreen().getHeight();
            getSt().setStatus(true);
            // Only the upper bounds are checked here; a negative x or y passes and fails inside
            // getRGB, landing in the catch below, which records color -1 instead of an error
            // message.
            if (x >= screenWidth) {
                getSt().setStatus(false);
                getSt().setErrorMessage("X coordinate is out of bounds ");
                throw new InternalException(null, "X coordinate is out of bounds ", InternalException.USER_INPUT_ERROR);
            } else if (y >= screenHeight) {
                getSt().setStatus(false);
                getSt().setErrorMessage("Y coordinate is out of bounds ");
                throw new InternalException(null, "Y coordinate is out of bounds ", InternalException.USER_INPUT_ERROR);

            } else {
                // Masking with 0xffffff drops the alpha byte, so the reported code is plain RGB;
                // for example, opaque pure red 0xFFFF0000 becomes 0xFF0000 (16711680) with R 255,
                // G 0, B 0.
                int colorCode = getScreen(false).getImage().getRGB(x, y) & 0xffffff;

                Color c = new Color(colorCode);
                int red = c.getRed();
                int green = c.getGreen();
                int blue = c.getBlue();

                getSt().setText("The RGB color is: " + colorCode + " (0x" + Integer.toHexString(colorCode).toUpperCase() + " R: " + red + ", G: " + green + ", B: " + blue + ")");

                getSt().setRegion(ImageRegion.newBuilder()
                        .setPosition(new Point(x, y))
                        .setColor(colorCode).build());
            }

        } catch (Throwable e) {
            log.warn("Cannot get coordinate color ", e);
            getSt().setRegion(ImageRegion.newBuilder()
                    .setPosition(new Point(x, y))
                    .setColor(-1).build());
        }
        return buildResponse(5);
    }

    public Map<String, ?> captureElement(String name, int x, int y, int width, int height, int sim) {
        String nameEl = modifyElementNameIfNeeded(name);
        setCommandLogLine(getSt(), "Capture element: '" + nameEl + "'");
        getSt().setScreen(getScreen(false));
        int screenWidth = getSt().getScreen().getWidth();
        int screenHeight = getSt().getScreen().getHeight();
        getSt().setStatus(true);
        if (x >= screenWidth) {
            getSt().setStatus(false);
            getSt().setErrorMessage("X coordinate is out of bounds");
        } else if (y >= screenHeight) {
            getSt().setStatus(false);
            getSt().setErrorMessage("Y coordinate is out of bounds");
        } else {
            // The end corner is clamped to the screen edge so a box running past the screen is cut
            // down rather than rejected; for example, x 900, width 300 on a 1080-wide screen gives
            // width 180.
            int xx2 = (x + width);
            if (width > 0) {
                if (xx2 > screenWidth) {
                    xx2 = screenWidth;
                }
            } else {
                getSt().setStatus(false);
                getSt().setErrorMessage("Width is out of bounds");
            }

            int yy2 = (y + height);
            if (height > 0) {
                if (yy2 > screenHeight) {
                    yy2 = screenHeight;
                }
            } else {
                getSt().setStatus(false);
                getSt().setErrorMessage("Height is out of bounds");
            }

            // Similarity is capped at 98, so a requested 99 or 100 is stored as 98.
            if (sim >= 99) {
                sim = 98;
            }
            if (getSt().isStatus()) {
                // The subimage shares pixels with the screen image, so it is cloned to keep the
                // captured template independent of later screens.
                BufferedImage subImage = ImageUtils.cloneImage(getScreen(false).getImage().getSubimage(x, y, xx2 - x, yy2 - y));
                FileImageItem item = new FileImageItem();
                item.setImage(subImage);
                item.setSettings(DefaultSettings.getDefault());
                item.setSimilarity(sim);
                item.setHeight(subImage.getHeight());
                item.setWidth(subImage.getWidth());
                getSt().setRegion(ImageRegion.newBuilder().setTemplate(item).setPosition(new Point(x, y)).setWidth(subImage.getWidth()).setHeight(subImage.getHeight()).build());
                ElementRecord rec = new ElementRecord(item);
                // A name rejected by applyName fails the command and keeps the record out of the
                // capture list.
                boolean b = rec.applyName(nameEl, false, true);
                if (!b) {
                    getSt().setStatus(b);
                    getSt().setErrorMessage("Invalid object name");
                }
                if (getSt().isStatus()) {
                    ZoneManager.images.add(rec);
                    // keep only the latest captured elements, releasing the oldest one
                    if (ZoneManager.images.size() > 10) {
                        ElementRecord remove = ZoneManager.images.remove(0);
                        ImageItem image = (ImageItem) remove.getObjects().get(0);
                        image.getResource().release();
                        item = null;
                    }
                }

            }

        }
        return buildResponse(5);
    }

    public Map<String, ?> waitForWindow(String title, int timeout) {
        CommandResult2 st = new CommandResult2();
        disableSt();
        long start = System.currentTimeMillis();
        setCommandLogLine(st, "Wait for window " + title);
        st.setFound(false);

        try {
            DeviceDriver driver = getUiHandler();
            // Polls every 500 ms until the timeout in milliseconds passes; the timeout is not an
            // error, so status is true with found left false.
            while (System.currentTimeMillis() - start <= timeout) {
                for (String id : driver.getDeviceIds()) {
                    // The title is tested both as a case-insensitive substring and as a regular
                    // expression, so a title with regex metacharacters can match or throw through
                    // the matches call.
                    if (id.toLowerCase().contains(title.toLowerCase()) || id.matches(".*" + title + ".*")) {
                        setApplicationTitle(title);
                        setCommandLogLine(st, "Wait for window " + title);
                        st.setStatus(true);
                        st.setFound(true);
                        return buildResponseWithSt(st, 5);
                    }
                }
                ThreadWaits.sleep(500L);
            }
            st.setStatus(true);
            return buildResponseWithSt(st, 5);
        } catch (Throwable e) {
            return buildExceptionResponseWithSt(st, e, "Wait for window failed");
        }
    }




    public Map<String, ?> capture() {
        return capture("Capture");
    }


    public Map<String, ?> drop() {
        disableSt();
        return dropWithStat(new CommandResult2());
    }

    private Map<String, ?> dropWithStat(CommandResult2 st) {
        try {
            loginfo("Drop all");
            setCommandLogLine(st, "Agent drop all zones");
            // Zones are saved before being dropped so that pending changes are not lost by
            // dropAll.
            ZoneManager.getInstance().saveAll();
            boolean dropImages = ProjectManager.getInstance().getCurrentProject().getBooleanProperty(ProjectProperty.DROP_IMAGES);
            if (zoneController != null && dropImages) {
                zoneController.dropAll();
                System.gc();
            }
            // From here on the per-session state is reset to its initial values, matching the
            // field defaults.
            ZoneManager.images = new ArrayList<>();
            st.setStatus(true);
            stop = false;
            currentWindowId = -1;
            clickTimeout = 10000;
            focused = false;
            st.setActive(false);
            language = null;

            // Screenshots in the run directory are only cleared when no reporter is set;
            // setReporter clears them itself when starting a test.
            if (reporters == null && controllerRunDataDir != null) {
                File[] files = controllerRunDataDir.listFiles();
                if (files != null)
                    for (File file : files) {
                        if (file.getName().toLowerCase().endsWith(".png")) {
                            file.delete();
                        }
                    }
            }

            for (Device device : DeviceManager.getInstance().getDevices()) {
                device.reset();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, Object> rsp = new HashMap<>();
        rsp.put("logLine", st.getLogLine());
        // The response always reports success, even when an exception was caught above.
        rsp.put("status", true);
        return rsp;
    }

    public Map<String, ?> maximize() {
        try {
            setCommandLogLine(getSt(), "Maximize window");
            getUiHandler().setPropertyInt(getAppTitle(), currentWindowId);
            if (winActiveWait(getSt())) {
                getSt().setStatus(true);
            }
            getSt().setScreen(getScreen(false));
            return buildResponse(5);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to maximize window");
        }
    }

    final RecognitionMethod checkZoneAndElement(String zone, String element) {
        checkStop();
        if (zoneController.getDevice() == null) {
            zoneController.setDevice(DeviceRegistry.getInstance().getDevice(getAppTitle())); //make sure it set
        }

        // Fixed zone names select a recognition method before any lookup, so they never need to
        // exist in the object repository.
        if ("TEXT".equalsIgnoreCase(zone)) {
            log.debug("Will use OCR");
            return RecognitionMethod.OCR;
        } else if ("NATIVE".equalsIgnoreCase(zone)) {
            log.debug("Will use NATIVE");
            return RecognitionMethod.NATIVE;
        } else if ("HYBRID".equalsIgnoreCase(zone) || "WEB".equalsIgnoreCase(zone)) {
            return RecognitionMethod.WEB;
        }

        // An empty or null zone falls back to "default", which is then searched like any other
        // zone.
        if (zone == null || zone.isEmpty()) {
            log.debug("Zone name was set to default");
            zone = "default";
        }

        if ("runtime".equalsIgnoreCase(zone)) {
            return RecognitionMethod.ELEMENT;

        }

        if (element != null && !element.isEmpty()) {
            List elements = zoneController.getElements(zone, element);

            // A complex element anywhere in the list takes priority over a plain element match.
            for (ImageItem el : (List<ImageItem>) elements) {
                if (el.isComplex()) {
                    log.debug("Will use Complex");
                    return RecognitionMethod.COMPLEX;
                }
            }
            if (elements.size() > 0) {
                log.debug("Will use Element");
                return RecognitionMethod.ELEMENT;
            }

            if (zoneController.hasComposition(zone, element, false)) {
                log.debug("Will use Composition2");
                return RecognitionMethod.COMPOSE;
            }
            // Reached only when the zone has neither matching elements nor a composition for the
            // name.
            throw new InternalException(null, "Object repository doesn't contain: " + zone + "\\" + element, InternalException.USER_INPUT_ERROR);

        }
        throw new InternalException(null, "Element wasn't set", InternalException.USER_INPUT_ERROR);

    }

    public Map<String, ?> setReporter(String reporterName, String testDir) {
        return setReporter(reporterName, testDir, null);
    }

    /**
     * Starting a test resets monitoring data, builds the reporters, clears old screenshots and
     * creates a fresh report directory; status is true only when that directory was created.
     */
    @Override
    public Map<String, ?> setReporter(String reporterName, String testDir, String testName) {
        CommandResult2 st = new CommandResult2();
        disableSt();
        setReportFlags();
        setCommandLogLine(st, "Start test " + testName);

        testName = checkEmptyZoneName(testName);
        resetMonitoringData();
        String appTitle = getAppTitle();
        testDir = createFileMapping(generateNextReportTestDirectory(testDir));
        reporters = ReportRegistry.getInstance().getReporters(reporterName);
        // The data collection reporter is added once per controller in legacy mode; the flag stops
        // later calls from adding it again.
        if (com.torlelin.core.Settings.legacyMode && !addDataCollectReporting) {
            dataCollectionReporter = new DataCollectionReporter();
            reporters.add(dataCollectionReporter);
            addDataCollectReporting = true;
        }

        for (ReportEntry reporter : reporters) {
            reporter.setId(clientID);
            reporter.setApplicationTitle(appTitle);
            reporter.setProjectPath(getClientPathFromLocalPath(projectBaseDirectory));
        }

        // This dereferences controllerRunDataDir, so it must already be set before a reporter is
        // started.
        if (!controllerRunDataDir.exists())
            controllerRunDataDir.mkdirs();

        for (File file : controllerRunDataDir.listFiles()) {
            if (file.getName().toLowerCase().endsWith(".png")) {
                file.delete();
            }
        }

        File report = reportCollector.createReportDir(testName, testDir, null);
        for (ReportEntry reporter : reporters) {
            reporter.setReportFile(report);
            // A test name still null here is reported as "Untitled".
            if (testName == null)
                testName = "Untitled";
            reporter.setTestName(testName);
        }

        st.setStatus(false);
        if (report != null) {
            st.setText(report.getAbsolutePath());
            st.setStatus(true);
        }

        return buildResponseWithSt(st, 1);
    }

    /**
     * Both image flags default to true only when not set yet, so values set earlier are kept.
     */
    private void setReportFlags() {
        if (showImageInReport == null) {
            showImageInReport = true;
        }
        if (showImageInReportOnlyWhenError == null) {
            showImageInReportOnlyWhenError = true;
        }
    }

    public Map<String, ?> getText(String zone) {
        try {
            setCommandLogLine(getSt(), "Get text from zone " + zone);
            boolean ready = winActiveWait(getSt());
            getSt().setScreen(getScreen(false));

            if (ready) {
                try {
                    DeviceDriver device = getUiHandler();

                    if ("TEXT".equalsIgnoreCase(zone)) {
                        String str = OcrHelper.getInstance().recognizeText(getScreenInFullQuality(false).getImage(), getWindow(), ocrZoom, ocrProcessAll, (textColor != null), ocrTrainingPath, textColor, sensitivity, null, language);
                        getSt().setText(str);
                        getSt().setStatus(true);
                    } else if ("NATIVE".equalsIgnoreCase(zone)) {
                        try {
                            DumpNode dump = device.getDump();
                            if (dump != null) {
                                getSt().setText(TextDumper.getDumpText(dump));
                                getSt().setStatus(true);
                            }
                        } catch (Exception e) {
                            // On an installed Android device a failed dump is retried once; on any
                            // other device the error is rethrown.
                            if (!(device.getDeviceType() == DeviceType.ANDROID && device.isInstalled())) {
                                throw e;
                            }
                            getSt().setText(TextDumper.getDumpText(device.getDump()));
                            getSt().setStatus(true);
                        }

                    } else if ("HYBRID".equalsIgnoreCase(zone) || "WEB".equalsIgnoreCase(zone)) {
                        WebElement rootEl = device.findElementBy(defaultWebView, 0, null);
                        JSResult jsResult = null;
                        String data;
                        String query = "result = '<empty>'; for( var i = 0; i < document.childNodes.length; i++) { if(document.childNodes[i].tagName) {result = document.childNodes[i].innerText; break;}}";
                        // On WP8 the text is gathered recursively from the body, skipping script,
                        // noscript and style elements, instead of reading innerText of the first
                        // element node.
                        if (device.getDeviceType() == DeviceType.WP8) {
                            query = "result='<empty>';" +
                                     /* for win8 the text of all the elements is extracted recursively by javascript */
                                    "function getTextRecursive(element){var text=[];var self=arguments.callee;var el,els=element.childNodes;" +
                                    "for(var i=0,iLen=els.length;i<iLen;i++){el=els[i];if(el.nodeType==1&&el.tagName&&el.tagName.toLowerCase()!='script'&&el.tagName.toLowerCase()!='noscript'&&" +
                                    "el.tagName.toLowerCase()!='style'){text.push(self(el));}else if(el.nodeType==3){text.push(el.data);}" +
                                    "}return text.join('');}" +
                                    "result=getTextRecursive(document.body);";
                        }
                        data = device.getElementText(rootEl, 0, query, clickTimeout);
                        getSt().setState(device.getState(true));

                        // If the raw result is not valid JSON it is unescaped once and parsed
                        // again; a second failure is caught by the outer handler.
                        try {
                            jsResult = JSResult.createJSResult(data);
                        } catch (Exception e) {
                            log.warn("failed to create JSResult from :" + data, e);
                            jsResult = JSResult.createJSResult(StringEscapeUtils.unescapeJson(data));
                        }
                        getSt().setText(jsResult.getResult());
                        getSt().setStatus(jsResult.isSucceed());
                    } else {
                        getSt().setText(zoneController.getZoneText(zone, getWindow()));
                        getSt().setStatus(true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    getSt().setErrorMessage("Failed to get zone " + zone + " text");
                    getSt().setException(e);
                }
            }

            return buildResponse(5);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get zone " + zone + " text", 5);
        }
    }

    @Override
    public Map<String, ?> getAllZonesWithElement(String element) {
        setCommandLogLine(getSt(), "Get all zones with element");

        List<String> zones = zoneController.getZoneNamesWithElement(element);
        getSt().setStatus(true);
        StringBuffer sb = new StringBuffer();
        // Zone names are joined with commas without spaces; an empty list gives empty text.
        for (int i = 0; i < zones.size(); i++) {
            if (i != 0) sb.append(",");
            sb.append(zones.get(i));
        }
        getSt().setText(sb.toString());
        return buildResponse(5);
    }

    public Map<String, ?> getTextIn(String type, String name, int timeoutSeconds, String direction, int width, int height) {
        return getTextIn(type, name, timeoutSeconds, type, direction, width, height);
    }

    public Map<String, ?> getTextIn(String type, String name, int timeoutSeconds, String subType, String direction, int width, int height) {
        return getTextIn(type, name, timeoutSeconds, subType, direction, width, height, 0, 0);
    }

    @Override
    public Map<String, ?> getTextIn(String type, String name, int timeoutSeconds, String subType, String direction, int width, int height, int offsetX, int offsetY) {
        try {
            String nameEl = modifyElementNameIfNeeded(name);
            setCommandLogLine(getSt(), "Get text from zone " + subType + ", " + direction.toLowerCase() + " to " + type + ":" + nameEl);

            RecognitionMethod method = checkZoneAndElement(type, nameEl);

            // Direction must be one of up, down, left, right or inside, in any case; anything else
            // is a user input error.
            if (direction == null || direction.isEmpty()) {
                throw new InternalException(null, "Direction should be set to: up, down, left, right or inside", InternalException.USER_INPUT_ERROR);
            } else if (!(direction.equalsIgnoreCase("up") || direction.equalsIgnoreCase("down") || direction.equalsIgnoreCase("left") || direction.equalsIgnoreCase("right") || direction.equalsIgnoreCase("inside"))) {
                throw new InternalException(null, "Direction should be set to: up, down, left, right or inside", InternalException.USER_INPUT_ERROR);
            }
            boolean ready = winActiveWait(getSt());

            if (ready) {
                try {
                    DeviceDriver device = getUiHandler();
                    getSt().setRegion(waitForElementInt(type, nameEl, timeoutSeconds, clickTimeout, getWindow(), method, 0, null, textColor, null));

                    // The region is dereferenced here before the null check below, so a null
                    // region from the wait throws and reaches the outer catch rather than the "not
                    // identified" branch.
                    Rectangle fallbackRectangle = new Rectangle(getSt().getRegion().getPosition().x, getSt().getRegion().getPosition().y, getSt().getRegion().getWidth(), getSt().getRegion().getHeight());
                    if (getSt().getRegion() != null) {
                        // A zero width and height with any direction other than "inside" means
                        // "text in the zone itself"; in that case the native and web branches read
                        // rectangles[1] instead of rectangles[0].
                        boolean isTextinZone = width == 0 && height == 0 && !direction.equalsIgnoreCase("inside");
                        Rectangle[] rectangles = calcPosition1(direction, width, height, offsetX, offsetY, isTextinZone);

                        if ("TEXT".equalsIgnoreCase(subType)) {
                            //OCR CASE
                            OcrHelper ocr = OcrHelper.getInstance();
                            String str = ocr.recognizeText(getScreenInFullQuality(false).getImage(), rectangles[0], ocrZoom, ocrProcessAll, (textColor2 != null), ocrTrainingPath, textColor2, sensitivity, null, language);
                            getSt().setText(str);
                            getSt().setStatus(true);

                        } else if ("NATIVE".equalsIgnoreCase(subType)) {
                            boolean ordered = true;
                            // When the element was found by native search with a fallback element,
                            // only that element's subtree is searched for text.
                            if (getSt().getRegion().getFallbackElement() != null && getSt().isNativeSearch()) {
                                List elements = new ArrayList<>();
                                DumpElementWebElement.collectElements(getSt().getRegion().getFallbackElement(), elements);
                                getSt().setText(TextDumper.getOrderedText(elements, isTextinZone ? rectangles[1] : rectangles[0], isTextinZone, fallbackRectangle, ordered));
                                getSt().setStatus(true);

                            } else if (getSt().getSearchElement() != null && "inside".equalsIgnoreCase(direction)) {
                                //if we get element so there is no need to take entire view hierarchy
                                getSt().setText(TextDumper.getDumpText(getSt().getSearchElement()));
                                getSt().setStatus(true);
                            } else {
                                List nativeDump = new ArrayList<>();

                                // A reachable device controller is asked for all elements
                                // directly; otherwise the elements are collected from a full dump.
                                if (device instanceof DeviceController && ((DeviceController) device).isAvailable(0L)) {
                                    nativeDump = device.findElements((String) null, (String) null);
                                } else {
                                    DumpElementWebElement.collectElements(device.getDump(), nativeDump);
                                }
                                if (nativeDump != null) {
                                    getSt().setText(TextDumper.getOrderedText(nativeDump, isTextinZone ? rectangles[1] : rectangles[0], isTextinZone, fallbackRectangle, ordered));
                                    getSt().setStatus(true);
                                }
                            }

                        } else if ("HYBRID".equalsIgnoreCase(subType) || "WEB".equalsIgnoreCase(subType)) {
                            // This cast assumes the driver is a Device; any other driver throws
                            // and is reported as a failure to get the zone text.
                            Device deviceAndroid = (Device) device;
                            WebDumpLoader webDumpInRegion = HybridWebElement.createWebDump(deviceAndroid, "");
                            getSt().setText(TextDumper.getTextFromDump(webDumpInRegion, isTextinZone ? rectangles[1] : rectangles[0], isTextinZone, fallbackRectangle));
                            getSt().setStatus(true);

                        } else {
                            getSt().setText(zoneController.getZoneText(subType, rectangles[0]));
                            getSt().setStatus(true);
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(nameEl);
                        getSt().setText("");
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + type + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(5);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get zone: " + type + " text", 5);
        }
    }


}
