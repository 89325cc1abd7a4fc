package com.torlelin.image.agent;

import com.torlelin.device.HybridWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.screen.Frame2;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.ImageRegion;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of one agent command: status, messages, the region found and the screen it was found
 * on. The Controller fills it while a command runs and builds the client's response map from it.
 */
public class CommandResult2 {
    /**
     * Extra response values by name. The map keeps insertion order, and putting a key again
     * replaces its value without moving it.
     */
    private final Map<String, Object> extras = new LinkedHashMap<>();
    /**
     * Set when the result is created; touch restarts the clock.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * A new result starts without status and not found, but reportable, active, and drawing both
     * cursor and markers.
     */
    private boolean status = false;
    private boolean found = false;
    private boolean report = true;
    private boolean silent = false;
    private boolean active = true;
    private boolean disabled = false;
    private boolean completed = false;
    private boolean passed = false;
    private boolean endTest = false;
    private boolean pinchOut = false;
    private boolean textEntered = false;
    private boolean webOperation = false;
    private boolean webContext = false;
    private boolean instrumented = false;
    private boolean listSearch = false;
    private boolean nativeSearch = false;
    private boolean automator = false;
    private boolean applicationLaunched = false;
    private boolean drawCursor = true;
    private boolean drawMarkers = true;
    private String logLine = null;
    private String errorMessage = null;
    private String message = null;
    private String text = null;
    private String xPathFound = null;
    private String[] textArray = null;
    private Throwable exception = null;
    private ImageRegion region = null;
    private HybridWebElement hybridElement = null;
    private Frame2 screen = null;
    private Frame2 dumpImage = null;
    private Rectangle searchArea = null;
    private Rectangle markedArea = null;
    private Rectangle elementBounds = null;
    private Rectangle clip = null;
    private Point clickPoint = null;
    private Point startPoint = null;
    private Point endPoint = null;
    private Point dragStart = null;
    private Point dragEnd = null;
    private Point arrowStart = null;
    private Point arrowEnd = null;
    private Point offset = null;
    private Point anchor = null;
    private Point cursor = null;
    private Object zone = null;
    private Object complexElement = null;
    private Object state = null;
    private String[] configuration = null;

    public Map<String, Object> getExtras() { return extras; }
    public void put(String key, Object value) { extras.put(key, value); }
    public void addProperty(String name, Object value) { extras.put(name, value); }
    public long getStartTime() { return startTime; }
    public void touch() { startTime = System.currentTimeMillis(); }
    /**
     * Disabling also clears active. A later setActive(true) makes it active again but leaves
     * disabled set.
     */
    public void disable() { disabled = true; active = false; }
    public void complete() { completed = true; }
    public void setCompleted(boolean completed) { this.completed = completed; }
    public void setActive(boolean active) { this.active = active; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setPassed(boolean passed) { this.passed = passed; }
    public void setEndTest(boolean endTest) { this.endTest = endTest; }
    public void setPinchOut(boolean pinchOut) { this.pinchOut = pinchOut; }
    public void setTextEntered(boolean textEntered) { this.textEntered = textEntered; }
    public void setWebOperation(boolean webOperation) { this.webOperation = webOperation; }
    public void setApplicationLaunched(boolean launched) { this.applicationLaunched = launched; }
    public boolean isWebContext() { return webContext; }
    public boolean isInstrumented() { return instrumented; }
    public boolean isListSearch() { return listSearch; }
    public boolean isNativeSearch() { return nativeSearch; }
    public boolean isAutomator() { return automator; }

    public boolean isStatus() { return status; }
    public void setStatus(boolean status) { this.status = status; }
    public boolean isFound() { return found; }
    public void setFound(boolean found) { this.found = found; }
    public void setElementFound(boolean found) { this.found = found; }
    public boolean isNotFound() { return !found; }
    /**
     * A region set without setFound still counts as found here, unlike isNotFound, which reads the
     * flag alone.
     */
    public boolean isElementNotFound() { return !found && region == null; }
    /**
     * Writes both the found flag and extras "booleanResult", so the value reaches the response
     * map.
     */
    public void setBooleanResult(boolean result) { found = result; extras.put("booleanResult", result); }
    /**
     * silent overrides report: a silent result is never reported, whatever setReportable set.
     */
    public boolean isReport() { return report && !silent; }
    public void setReportable(boolean report) { this.report = report; }

    public String getLogLine() { return logLine; }
    /** Sets the line unless it is null (a passed command's error message): overwriteLogLine always sets it. */
    public void setLogLine(String logLine) { if (logLine != null) this.logLine = logLine; }
    public void overwriteLogLine(String logLine) { this.logLine = logLine; }
    /**
     * Appends without a separator, so "a" then "b" gives "ab"; from null it starts with the given
     * line.
     */
    public void appendLogLine(String line) { this.logLine = logLine == null ? line : logLine + line; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public void setFailureMessage(String message) { this.message = message; }
    public void setSuccessMessage(String message) { this.message = message; }
    /**
     * Only setMessage also copies the message into extras. setFailureMessage and setSuccessMessage
     * write the same field but not the map.
     */
    public void setMessage(String message) { this.message = message; extras.put("message", message); }
    public Throwable getException() { return exception; }
    public void setException(Throwable exception) { this.exception = exception; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    /**
     * getTextArray, getTexts and getValues read one array that every text setter, setConfiguration
     * included, replaces; the last call wins.
     */
    public String[] getTextArray() { return textArray; }
    public String[] getTexts() { return textArray; }
    public void setTexts(String[] texts) { textArray = texts; }
    public void setLines(String[] lines) { textArray = lines; }
    public void setStringArray(String[] strings) { textArray = strings; }
    public String[] getValues() { return textArray; }
    public void setValues(String[] values) { textArray = values; }
    public String getXPathFound() { return xPathFound; }
    public void setXPathFound(String xPathFound) { this.xPathFound = xPathFound; }
    public void setConfiguration(String[] configuration) { this.configuration = configuration; textArray = configuration; }

    // the region found by the command, under the names the commands use
    public ImageRegion getRegion() { return region; }
    public void setRegion(ImageRegion region) { this.region = region; }
    public ImageRegion getFoundRegion() { return region; }
    public void setFoundRegion(ImageRegion region) { this.region = region; }
    public ImageRegion getFoundElement() { return region; }
    public void setFoundElement(ImageRegion region) { this.region = region; }
    public ImageRegion getElement() { return region; }
    public void setElement(ImageRegion region) { this.region = region; }
    public ImageRegion getElementResult() { return region; }
    public void setElementResult(ImageRegion region) { this.region = region; }
    public ImageRegion getSearchResult() { return region; }
    /**
     * Null when there is no region, as well as when the region has no search element.
     */
    public DumpNode getSearchElement() { return region == null ? null : region.getSearchElement(); }
    public boolean hasSearchElement() { return getSearchElement() != null; }
    public HybridWebElement getHybridElement() { return hybridElement; }
    public void setHybridElement(HybridWebElement element) { this.hybridElement = element; }
    public boolean hasHybridElement() { return hybridElement != null; }
    public void setZone(Object zone) { this.zone = zone; }
    public void setComplexElement(Object complexElement) { this.complexElement = complexElement; }
    public void setState(Object state) { this.state = state; }

    public Frame2 getScreen() { return screen; }
    /**
     * setScreen, setFrame and setScreenImage all write the one screen field.
     */
    public void setScreen(Frame2 screen) { this.screen = screen; }
    public void setFrame(Frame2 screen) { this.screen = screen; }
    /** The screen image is the screen of the result (capture and setDevice set it under this name; responses read getScreen). */
    public Frame2 getScreenImage() { return screen; }
    public void setScreenImage(Frame2 screenImage) { this.screen = screenImage; }
    public Frame2 getDumpImage() { return dumpImage; }
    public void setDumpImage(Frame2 dumpImage) { this.dumpImage = dumpImage; }
    public Rectangle getSearchArea() { return searchArea; }
    public void setSearchArea(Rectangle searchArea) { this.searchArea = searchArea; }
    public void setMarkedArea(Rectangle markedArea) { this.markedArea = markedArea; }
    public void setElementBounds(Rectangle bounds) { this.elementBounds = bounds; }
    public Rectangle getClip() { return clip; }

    public Point getCommandPoint() { return clickPoint; }
    /**
     * setClickPoint and clickAt store the same new point.
     */
    public void setClickPoint(int x, int y, DeviceDriver ui) { clickPoint = new Point(x, y); }
    public void clickAt(int x, int y, DeviceDriver ui) { clickPoint = new Point(x, y); }
    public Point getStartPoint() { return startPoint; }
    public void setStartPoint(Point p) { startPoint = p; }
    public Point getEndPoint() { return endPoint; }
    public void setEndPoint(Point p) { endPoint = p; }
    public Point getDragStart() { return dragStart; }
    public void setDragStart(Point p) { dragStart = p; }
    public Point getDragEnd() { return dragEnd; }
    public void setDragEnd(Point p) { dragEnd = p; }
    public Point getArrowStart() { return arrowStart; }
    public void setArrowStart(Point p) { arrowStart = p; }
    public Point getArrowEnd() { return arrowEnd; }
    public void setArrowEnd(Point p) { arrowEnd = p; }
    public Point getOffset() { return offset; }
    public void setOffset(Point p) { offset = p; }
    public Point getAnchor() { return anchor; }
    public void setAnchor(Point p) { anchor = p; }
    public Point getCursor() { return cursor; }
    /**
     * A click point wins; otherwise the centre of the found region; null when there is neither.
     */
    public Point getScenePosition() { return clickPoint != null ? clickPoint : region == null ? null : region.getCenter(); }
    public boolean isDrawCursor() { return drawCursor; }
    public void setDrawCursor(boolean drawCursor) { this.drawCursor = drawCursor; }
    public boolean isDrawMarkers() { return drawMarkers; }
}
