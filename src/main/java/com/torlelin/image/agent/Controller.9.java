package com.torlelin.image.agent;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.BaseIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.ComplexObject;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.ImageOperationType;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.OperationResult;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.ZoneController;
import com.torlelin.image.agent.appiphone.IosDevice;
import com.torlelin.image.agent.commands.ElementCommandContext;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.ThreadWaits;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;
import org.apache.log4j.Logger;

public class Controller implements ElementQuery, AgentCommands {

    /**
     * Evaluated once when the class loads: 2 when posting images in reports is enabled, else 0.
     * OR-ing it into a response code adds bit 2 only in that case.
     */
    private static final int CHANGE_SCREEN_OPERATION = ((ProjectManager.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 1);
    private static final Logger log = Logger.getLogger(Controller.class.getName());
    private ZoneController zoneController;
    private int defaultClickDownTime = 100;
    private boolean elementSendTextWithBackSpaceBefore = false;
    private DumpNode lastDumpKeybord;
    private int currentWindowId = -1;
    private Integer clickTimeout = 10000;
    private String textColor = null;

    @Override
    public Map<String, ?> elementSendText(String zoneName, String element, int index, String text) {
        try {
            element = modifyElementNameIfNeeded(element);
            setCommandLogLine(getSt(), "Send text " + text + " to element " + zoneName + ":" + element + "[" + index + "]");
            String encryptedText = Controller.encryptConvert(text);
            RecognitionMethod recognitionMethod = checkZoneAndElement(zoneName, element);
            winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            String zone = checkEmptyZoneName(zoneName);
            String lookupElement = element;
            DeviceDriver uiHandler = getUiHandler();
            boolean hasNativeComplexValue = false;
            boolean isIos = DeviceUtils.isIos(uiHandler);
            // A complex object must carry a native value for the current device type or a web
            // value. The native value wins when both exist.
            if (recognitionMethod == RecognitionMethod.COMPLEX) {
                ComplexObject complexObject = this.zoneController.findComplexObject(zone, element);
                DeviceType deviceType = uiHandler.getDeviceType();
                if (!complexObject.hasNativeValue(deviceType) && !complexObject.hasWebValue()) {
                    throw new InternalException(null, "No native/web values for element: " + element, InternalException.USER_INPUT_ERROR);
                }
                hasNativeComplexValue = complexObject.hasNativeValue(deviceType);
                if (!hasNativeComplexValue && complexObject.hasWebValue()) {
                    recognitionMethod = RecognitionMethod.WEB;
                    zone = "WEB";
                    // Web fallback rewrites both the element and the lookup key to "key=value" so
                    // later messages and the lookup agree.
                    lookupElement = element = complexObject.getWebKey() + "=" + complexObject.getWebValue();
                } else {
                    // A native value that already contains "=" is taken as a complete locator;
                    // otherwise "key=value" is built, e.g. key "id" and value "login" give
                    // "id=login".
                    if (complexObject.getNativeValue(deviceType).contains("=")) {
                        lookupElement = complexObject.getNativeValue(deviceType);
                    } else {
                        lookupElement = complexObject.getNativeKey(deviceType) + "=" + complexObject.getNativeValue(deviceType);
                    }
                }
            }
            if (isIos) {
                // native XPath elements on iOS may be typed through the keyboard directly
                boolean isXPath = (recognitionMethod == RecognitionMethod.NATIVE || hasNativeComplexValue) && element != null
                        && (element.toLowerCase().startsWith("xpath=") || element.toLowerCase().startsWith("//"));
                if (isXPath && ((ExtendedDeviceController) uiHandler).supportsBundleLaunchOnDevice()) {
                    // A null result means the keyboard path declined, and the regular retry loop
                    // below runs instead.
                    Map<String, ?> res = this.tryElementSendTextWithPaltielX(zone, element, index, encryptedText, lookupElement);
                    if (res != null) {
                        return res;
                    }
                }
            }
            // The element is looked up at most five times. Only an operation that reports an error
            // sleeps 500 ms and loops; a missing element breaks out after the first try.
            for (int i = 0; i < 5; i++) {
                if (recognitionMethod != RecognitionMethod.NATIVE && recognitionMethod != RecognitionMethod.COMPLEX) {
                    if (recognitionMethod == RecognitionMethod.WEB) {
                        boolean href = false;
                        if (element != null && element.toLowerCase().startsWith("nclick:")) {
                            href = true;
                            // "nclick:" is 7 characters, so this keeps the locator after the
                            // prefix. The flag becomes mode 2 in the web lookup below.
                            element = element.substring(7);
                            log.debug("Will use nclick");
                        }
                        getSt().setFoundRegion(this.waitForElementInt("WEB", element, index, this.clickTimeout, this.getWindow(), RecognitionMethod.WEB, href ? 2 : 0, null, this.textColor, null));
                        if (getSt().getRegion() != null) {
                            if (getSt().getSearchElement() != null) {
                                OperationResult res = ((DumpWebElement) getSt().getSearchElement()).execute((Device) uiHandler, ImageOperationType.SEND_TEXT, encryptedText);
                                if (res.isError()) {
                                    ThreadWaits.sleep(500L);
                                    continue;
                                }
                                getSt().setTextEntered(true);
                                getSt().setStatus(true);
                            } else {
                                getSt().getRegion().getElement().sendKeys(encryptedText);
                                getSt().setTextEntered(false);
                                getSt().setStatus(true);
                            }
                        } else {
                            getSt().setStatus(false);
                            getSt().setTextEntered(false);
                            this.buildElementNotIdentifiedErrorMessage(element, zone);
                        }
                        // The code is 1 | 4 = 5, or 7 with the screen-change bit. It is the same 5
                        // used by the plain responses when report images are off.
                        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
                    }
                    // Any recognition method other than NATIVE, COMPLEX or WEB is rejected as user
                    // input error.
                    throw new InternalException(null, "The ElementSendText command is supported only for Native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
                }
                getSt().setFoundRegion(this.waitForElementInt("NATIVE", lookupElement, index, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null));
                if (getSt().getRegion() != null) {
                    boolean isPhonegap = getSt().isWebContext();
                    boolean isAndroid = uiHandler.getDeviceType() == DeviceType.ANDROID;
                    // Copied before the iOS tap replaces the found region with the field editor,
                    // so it can be restored at line 178 and reported as the found element.
                    ImageRegion region = getSt().getRegion().copy();
                    boolean useBackBuffer = false;
                    // Outside web context on iOS, the field is tapped and the appearing
                    // UIFieldEditor is then searched for. If it is not found, the stored copy's
                    // corner is tapped once more. A second miss aborts with an identification
                    // error.
                    if (isIos && !isPhonegap && !lookupElement.startsWith("class=")) {
                        uiHandler.performSwipe(this.getAppTitle(), this.currentWindowId, getSt().getRegion().getCorner().x, getSt().getRegion().getCorner().y, 1, false, this.defaultClickDownTime);
                        getSt().setFoundRegion(this.waitForElementInt("NATIVE", "class=UIFieldEditor", 0, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null));
                        if (getSt().getRegion() == null) {
                            log.warn("Failed to find UIFieldEditor will go for second try");
                            uiHandler.performSwipe(this.getAppTitle(), this.currentWindowId, region.getCorner().x, region.getCorner().y, 1, false, this.defaultClickDownTime);
                            getSt().setFoundRegion(this.waitForElementInt("NATIVE", "class=UIFieldEditor", 0, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null));
                            if (getSt().getRegion() == null) {
                                throw new InternalException(null, "UIFieldEditor could not be identified", InternalException.ELEMENT_IDENTIFICATION);
                            }
                        }
                        // Clears the error left by a first UIFieldEditor lookup that missed, so a
                        // successful retry does not report it.
                        getSt().setException(null);
                        getSt().setErrorMessage(null);
                        ThreadWaits.sleep(750L);
                        // Marks that the field was already tapped, so the non-instrumented branch
                        // skips its own tap.
                        useBackBuffer = true;
                    }
                    if (isPhonegap && isIos) {
                        uiHandler.performSwipe(null, -1, getSt().getRegion().getCorner().x, getSt().getRegion().getCorner().y, 1, false, this.defaultClickDownTime);
                        // The 100 ms pause before typing applies only below iOS 9.0.
                        if (!((ExtendedDeviceController) uiHandler).isVersionAtLeast(9.0)) {
                            ThreadWaits.sleep(100L);
                        }
                        uiHandler.performGesture(encryptedText, null, -1, false, 0, 0);
                    } else if (getSt().getSearchElement() != null) {
                        OperationResult op = uiHandler.runOperation(getSt().getSearchElement(), ImageOperationType.SEND_TEXT, encryptedText);
                        if (op.isError()) {
                            // On Android the fifth try (i == 4) ends with a failure response that
                            // carries the device's result text. On other platforms the loop runs
                            // out and falls through to the final buildResponse(5).
                            if (isAndroid && i == 4) {
                                getSt().setStatus(false);
                                getSt().setErrorMessage("Failed to send text to '" + element + "'. " + op.getResult());
                                return buildResponse(5);
                            }
                            ThreadWaits.sleep(500L);
                            continue;
                        }
                    } else if (isIos && ((ExtendedDeviceController) uiHandler).supportsNonInstrumentedDump()) {
                        if (!useBackBuffer) {
                            uiHandler.performSwipe(null, -1, getSt().getRegion().getCorner().x, getSt().getRegion().getCorner().y, 1, false, this.defaultClickDownTime);
                            ThreadWaits.sleep(250L);
                        }
                        // Unless backspace-before mode or the IOS_ELEMENTSENDTEXT_ACTION_FIRE
                        // property is on, the text is sent as is. Otherwise a space is typed and
                        // erased, then the text plus a trailing space is typed, and that space is
                        // erased after 250 ms.
                        if (!this.elementSendTextWithBackSpaceBefore && !AppConfiguration.getInstance().getBoolean(ProjectProperty.IOS_ELEMENTSENDTEXT_ACTION_FIRE)) {
                            uiHandler.executeAction(encryptedText, this, getSt().getRegion());
                        } else {
                            uiHandler.executeAction(" ", this, getSt().getRegion());
                            uiHandler.performGesture("{bksp}", null, -1, false, 0, 0);
                            uiHandler.executeAction(encryptedText + " ", this, getSt().getRegion());
                            ThreadWaits.sleep(250L);
                            uiHandler.performGesture("{bksp}", null, -1, false, 0, 0);
                        }
                    } else {
                        uiHandler.executeAction(encryptedText, this, getSt().getRegion());
                    }
                    // Puts back the element's own region in place of the UIFieldEditor region
                    // found during the tap.
                    getSt().setFoundRegion(region);
                    getSt().setStatus(true);
                    getSt().setTextEntered(true);
                    return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
                }
                getSt().setStatus(false);
                getSt().setTextEntered(false);
                this.buildElementNotIdentifiedErrorMessage(element, zone);
                // A missing element is not retried; the loop ends and line 191 returns the
                // failure.
                break;
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to send text to '" + element + "'", 5);
        }
        return buildResponse(5);
    }

    // Types through the device keyboard, first deleting any text already in the field;
    // returns null when the caller should fall back to the regular flow.
    private Map<String, ?> tryElementSendTextWithPaltielX(String zone, String element, int index, String encryptedText, String lookupElement) {
        // ln carries the length of text already in the field, so the final typing deletes that
        // many characters first.
        DeviceDriver uiHandler = getUiHandler();
        int ln = 0;
        boolean click = true;
        boolean fromKeybord = false;
        boolean useBackBuffer = false;
        ImageRegion region = this.waitForElementInt("NATIVE", lookupElement, index, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null);
        getSt().setFoundRegion(region);
        // When isVisible2 reports true, an element whose rectangle intersects the keyboard region
        // is treated as typed from the keyboard.
        if (((AbstractDevice) uiHandler).isVisible2()) {
            ImageRegion keyButton;
            keyButton = ((BaseIosDevice) uiHandler).findKeyboardRegion(this.lastDumpKeybord);
            if (region != null && keyButton != null && region.asRectangle().intersects(keyButton.asRectangle())) {
                fromKeybord = true;
            }
        }
        // Clearing runs outside web context, or whenever the text to send is empty. A null region
        // in that case ends with a not-identified failure instead of falling back.
        if (!getSt().isWebContext() || encryptedText != null && encryptedText.isEmpty()) {
            if (region == null) {
                getSt().setStatus(false);
                getSt().setTextEntered(false);
                this.buildElementNotIdentifiedErrorMessage(element, zone);
                return buildResponse(5);
            }
            if (getSt().getSearchElement() != null) {
                getSt().setClickPoint(region.getCorner().x, region.getCorner().y, uiHandler);
                String currentText = getSt().getSearchElement().getPropertyValue("text");
                // Text of more than three whitespace-separated words returns null so the regular
                // flow handles it. Shorter text is erased with ws - 1 passed along, e.g. "a b c"
                // gives ws = 3 and passes 2.
                useBackBuffer = currentText != null;
                if (useBackBuffer) {
                    ln = currentText.length();
                    int ws = currentText.split("\\s+").length;
                    if (ws > 3) {
                        return null;
                    }
                    ((IosDevice) uiHandler).typeWithBackspaces(ln, "", this.defaultClickDownTime, getSt().getCommandPoint(), ws - 1, fromKeybord);
                }
            }
            // Runs only when the element had no text value and a keyboard dump is known. The
            // parent's text is cleared instead, clicking the parent's centre.
            if (!(useBackBuffer || this.lastDumpKeybord == null)) {
                DumpNode parent = getSt().getSearchElement().getParent();
                if (null != parent) {
                    String parentText = parent.getPropertyValue("text");
                    Rectangle bound = parent.getScreenBounds();
                    // Centre of the parent bounds, e.g. x=10, y=20, w=100, h=40 gives (60, 40).
                    Point pt = new Point(bound.x + bound.width / 2, bound.y + bound.height / 2);
                    getSt().setClickPoint(pt.x, pt.y, uiHandler);
                    if (parentText != null) {
                        ln = parentText.length();
                        int ws = parentText.split("\\s+").length;
                        if (ws > 3) {
                            return null;
                        }
                        ((IosDevice) uiHandler).typeWithBackspaces(ln, "", this.defaultClickDownTime, getSt().getCommandPoint(), ws - 1, fromKeybord);
                    } else {
                        // With no parent text, nothing is typed and the method returns null to
                        // fall back.
                        click = false;
                    }
                }
            }
        }
        if (click) {
            if (((AbstractDevice) uiHandler).isVisible2()) {
                // The element is looked up again after clearing, so the click point and keyboard
                // overlap use its current position.
                region = this.waitForElementInt("NATIVE", lookupElement, index, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null);
                ImageRegion keyButton = ((BaseIosDevice) uiHandler).findKeyboardRegion(this.lastDumpKeybord);
                if (region != null && keyButton != null && region.asRectangle().intersects(keyButton.asRectangle())) {
                    fromKeybord = true;
                }
            }
            getSt().setFoundRegion(region);
            getSt().setClickPoint(region.getCorner().x, region.getCorner().y, uiHandler);
            ((IosDevice) uiHandler).typeWithBackspaces(ln, encryptedText, this.defaultClickDownTime, getSt().getCommandPoint(), 1, fromKeybord);
            getSt().setStatus(true);
            getSt().setTextEntered(true);
            return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
        }
        return null;
    }

    @Override
    public Map<String, ?> elementGetText(String zoneName, String element, int index) {
        try {
            String _element;
            // The modified name is assigned back to element so the catch message shows it too.
            element = _element = this.modifyElementNameIfNeeded(element);
            setCommandLogLine(getSt(), "Get text from element " + zoneName + ":" + _element + "[" + index + "]");
            RecognitionMethod recognitionMethod = this.checkZoneAndElement(zoneName, _element);
            if (this.winActiveWait(getSt())) {
                String zone = this.checkEmptyZoneName(zoneName);
                DeviceDriver uiHandler = this.getUiHandler();
                if (recognitionMethod == RecognitionMethod.COMPLEX) {
                    ComplexObject co = this.zoneController.findComplexObject(zone, _element);
                    DeviceType deviceType = uiHandler.getDeviceType();
                    // The native value is preferred over the web value, as in elementSendText.
                    if (co.hasNativeValue(deviceType)) {
                        getSt().setFoundRegion(this.waitForElementInt("NATIVE", co.getNativeKey(deviceType) + "=" + co.getNativeValue(deviceType), index, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null));
                    } else if (co.hasWebValue()) {
                        getSt().setFoundRegion(this.waitForElementInt("WEB", co.getWebKey() + "=" + co.getWebValue(), index, this.clickTimeout, this.getWindow(), RecognitionMethod.WEB, 0, null, this.textColor, null));
                    } else {
                        throw new InternalException(null, "No native values for element: " + _element, InternalException.USER_INPUT_ERROR);
                    }
                    if (getSt().getRegion() != null) {
                        if (getSt().getSearchElement() != null) {
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                        } else {
                            // Text falls back from textContent to value to the element's visible
                            // text whenever the previous one is empty.
                            getSt().setText(getSt().getRegion().getElement().getAttribute("textContent"));
                            if (getSt().getText().isEmpty()) {
                                getSt().setText(getSt().getRegion().getElement().getAttribute("value"));
                            }
                            if (getSt().getText().isEmpty()) {
                                getSt().setText(getSt().getRegion().getElement().getText());
                            }
                        }
                        // A null result is reported as an empty string so callers never receive
                        // null text for a found element.
                        if (getSt().getText() == null) {
                            getSt().setText("");
                        }
                        getSt().setStatus(true);
                    }
                } else if (recognitionMethod == RecognitionMethod.NATIVE) {
                    getSt().setFoundRegion(this.waitForElementInt("NATIVE", _element, index, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null));
                    if (getSt().getRegion() != null) {
                        if (getSt().getSearchElement() != null) {
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                            getSt().setStatus(true);
                        } else {
                            getSt().setScreen(uiHandler.captureScreen(true));
                            getSt().setText(uiHandler.getSerial());
                            getSt().setStatus(true);
                        }
                    }
                } else if (recognitionMethod == RecognitionMethod.WEB) {
                    getSt().setFoundRegion(this.waitForElementInt("WEB", _element, index, this.clickTimeout, this.getWindow(), RecognitionMethod.WEB, 0, null, this.textColor, null));
                    if (getSt().getRegion() != null) {
                        if (getSt().getSearchElement() != null) {
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                            // A dump text property returns at once. Otherwise textContent, then
                            // value, is fetched from the page, and a failed fetch puts its result
                            // into the error message.
                            if (getSt().getText() != null) {
                                getSt().setStatus(true);
                                return buildResponse(5);
                            }
                            OperationResult res = ((DumpWebElement) getSt().getSearchElement()).execute((Device) uiHandler, ImageOperationType.GET_PROPERTY, "textContent");
                            if (!res.isError()) {
                                getSt().setText(res.getResult());
                                if (getSt().getText().isEmpty()) {
                                    res = ((DumpWebElement) getSt().getSearchElement()).execute((Device) uiHandler, ImageOperationType.GET_PROPERTY, "value");
                                    if (!res.isError()) {
                                        getSt().setText(res.getResult());
                                    }
                                }
                            } else {
                                getSt().setErrorMessage(res.getResult());
                            }
                            getSt().setStatus(!res.isError());
                        } else {
                            getSt().setText(getSt().getRegion().getElement().getAttribute("textContent"));
                            if (getSt().getText().isEmpty()) {
                                getSt().setText(getSt().getRegion().getElement().getAttribute("value"));
                            }
                            if (getSt().getText().isEmpty()) {
                                getSt().setText(getSt().getRegion().getElement().getText());
                            }
                            getSt().setStatus(true);
                        }
                    }
                } else {
                    throw new InternalException(null, "ElementGetText is supported only for native/web elements", InternalException.USER_INPUT_ERROR);
                }
                // Every method that finds nothing lands here. The zone element is recorded for the
                // report and the status is set to false.
                if (getSt().getRegion() == null) {
                    getSt().setComplexElement(this.zoneController.findZoneElement(zone, this.getWindow()));
                    getSt().setStatus(false);
                    this.buildElementNotIdentifiedErrorMessage(_element);
                }
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get text from '" + element + "'", 5);
        }
        return buildResponse(5);
    }

    public Map<String, ?> hybridGetHtml(String frame, int index) {
        try {
            setCommandLogLine(getSt(), "Get HTML content of: " + frame);
            boolean isEnabled = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            if (isEnabled) {
                DeviceDriver uiHandler = getUiHandler();
                // The page's full HTML is read through a script that assigns it to result, waiting
                // up to clickTimeout.
                String json = uiHandler.readFile(frame, index, "result = document.body.parentNode.innerHTML;", clickTimeout);
                JSResult jsResult = JSResult.createJSResult(json);
                getSt().setText(jsResult.getResult());
                getSt().setScreen(uiHandler.captureScreen(true));
                // Status follows the script outcome; the screen is captured again after the script
                // runs.
                getSt().setStatus(jsResult.isSucceed());
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get HTML content '" + frame + "'");
        }
        return buildResponse(5);
    }

    private Map<String, ?> hybridGet(String expression, boolean changeHistory, boolean setTitle) {
        try {
            checkStop();
            expression = expression.trim();
            setCommandLogLine(getSt(), "Launch URL: " + expression);
            DeviceDriver uiHandler = getUiHandler();
            // URL launch needs a real Device handler; any other handler returns an error response
            // before checkState is called.
            if (!(uiHandler instanceof Device)) {
                return buildExceptionResponse(null, "No device is set.");
            }
            boolean result = uiHandler.checkState(expression, changeHistory, setTitle);
            getSt().setStatus(result);
            return buildResponse(5);
        } catch (Throwable t) {
            return this.buildExceptionResponse(t, "Failed to launch URL: " + expression);
        }
    }

    private Map<String, ?> hybridSelect(ElementCommandContext context, String value) {
        String element;
        String elementType;
        String _el = element = context.getElementName();
        if (element.startsWith("//*") || element.startsWith("xpath=")) {
            elementType = "xpath";
        } else if (element.startsWith("name=")) {
            _el = element.replace("name=", "");
            elementType = "name";
        } else if (element.startsWith("id=")) {
            _el = element.replace("id=", "");
            elementType = "id";
        } else if (element.startsWith("css")) {
            throw new RuntimeException("css identifier not supported for Set Picker values");
        } else {
            _el = this.valueToXPath(_el, null);
            elementType = "xpath";
        }
        // The arguments shift here: the kind goes into element, the locator into value, and the
        // option into text.
        return this.hybridSelect(null, 0, elementType, _el, value);
    }

    public Map<String, ?> hybridSelect(String type, int index, String element, String value, String text) {
        try {
            setCommandLogLine(getSt(), "Select " + text + " in WebView " + element + ":" + value);
            boolean isActs = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            getSt().setStatus(false);
            if (isActs) {
                DeviceDriver uiHandler = getUiHandler();
                // In this overload element holds the locator kind. An xpath kind selects through
                // the web dump; other kinds go to typeText with the raw arguments.
                if (element.toLowerCase().equals("xpath")) {
                    if (value.startsWith("xpath=")) {
                        value = value.substring("xpath=".length());
                    }
                    getSt().setFoundRegion(this.waitForElementInt("WEB", "xpath=" + value, 0, this.clickTimeout, this.getWindow(), RecognitionMethod.WEB, 0, null, this.textColor, null));
                    // Status stays false unless both a region and a dump element were found and
                    // the select reported no error.
                    if (!(getSt().getRegion() == null || getSt().getSearchElement() == null)) {
                        OperationResult res = null;
                        res = ((DumpWebElement) getSt().getSearchElement()).execute((Device) uiHandler, ImageOperationType.WEB_SELECT, text);
                        getSt().setStatus(!res.isError());
                    }
                } else {
                    uiHandler.typeText(type, index, element, value, text, clickTimeout);
                    getSt().setScreen(uiHandler.captureScreen(true));
                    getSt().setStatus(true);
                }
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to HTML select '" + type + "'", 5);
        }
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    @Override
    public Map<String, ?> hybridRunJavascript(String frame, int index, String js) {
        try {
            setCommandLogLine(getSt(), "Run javascript on WebView");
            boolean isEnabled = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            if (isEnabled) {
                // A terminating semicolon is appended if missing, e.g. "x=1" becomes "x=1;".
                js = js.endsWith(";") ? js : js + ";";
                DeviceDriver uiHandler = getUiHandler();
                String jsonResult = uiHandler.readFile(frame, index, js, clickTimeout);
                JSResult jsr = JSResult.createJSResult(jsonResult);
                getSt().setStatus(jsr.isSucceed());
                // On failure both the text and the error message hold the script's message; on
                // success the text holds the result and the error is cleared.
                getSt().setText(getSt().isStatus() ? jsr.getResult() : jsr.getMessage());
                getSt().setErrorMessage(getSt().isStatus() ? null : jsr.getMessage());
                getSt().setScreen(uiHandler.captureScreen(true));
                Map<String, Object> res = buildResponse(5);
                // The response also carries the result type and console log from the script.
                res.put("type", jsr.getResultType());
                res.put("jslog", jsr.getConsoleLog());
                // The raw JSON is logged only in automation mode.
                if (StudioConfig.automationMode) {
                    log.debug("json=" + jsonResult);
                }
                return res;
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to run javascript '" + frame + "'");
        }
        return buildResponse(5);
    }

}
