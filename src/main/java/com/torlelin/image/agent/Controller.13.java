package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceController;
import com.torlelin.device.DeviceSetting;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.device.LocationProvider;
import com.torlelin.device.AdbManager;
import com.torlelin.device.SecurityModeSettable;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.agent.appiphone.IosAgentListener;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.utils.StringHelper;
import java.util.Map;
import org.apache.log4j.Logger;

public class Controller implements ElementQuery, AgentCommands {
    private final static Logger log = Logger.getLogger(Controller.class.getName());
    private int keySendDelay = -1;
    private int keyToKeyDelay = -1;
    private boolean supportCamera = false;
    private boolean ignoreAppProp = false;
    private boolean ignoreOcrRecommendation = false;
    private boolean elementSendTextWithBackSpaceBefore = false;
    private PropertyGroupRegistry storedProperties;
    private int sensitivity = 0;
    private String ocrTrainingPath = null;
    private String textColor = null;
    String textColor2 = null;
    private int reportImageWidth = 400;
    private boolean hybridClick = false;
    private boolean partiallyContained = false;
    private boolean onDeviceXPath = false;


    public Map<String, ?> isTextFound(String zone, String textToFound, boolean ignoreCase) {
        // This line is logged before getText runs, so it shows the text from the previous
        // command's state.
        setCommandLogLine(getSt(), "Check if the text: '" + getSt().getText() + "' is found in zone: " + zone + ", ignore case: " + ignoreCase);
        getText(zone);
        if (ignoreCase && getSt().isStatus() && getSt().getText() != null) {
            textToFound = textToFound.toLowerCase();
            getSt().setText(getSt().getText().toLowerCase());
        }
        // Found only when the read succeeded, the text is non-null and it contains textToFound.
        // With ignoreCase, both sides were lowered first, so "OK" is found in "ok done".
        getSt().setFound(getSt().isStatus() && getSt().getText() != null && getSt().getText().contains(textToFound));
        return buildResponse(5);
    }

    public Map<String, ?> textFilter(String textColor, int sensitivity) {
        setCommandLogLine(getSt(), "Set OCR text filter to color: " + textColor + ", sensitivity: " + sensitivity);
        getSt().setStatus(true);
        // The response is built before the fields change, so it cannot reflect the new filter.
        Map<String, ?> map = buildResponse(4);
        // A value of the form "first,second" sets the two filter colors separately
        if (textColor != null && textColor.split(",").length == 2) {
            this.textColor = textColor.split(",")[0];
            textColor2 = textColor.split(",")[1];
        } else {
            this.textColor = textColor;
            textColor2 = textColor;
        }
        this.sensitivity = sensitivity;
        return map;
    }

    public Map<String, ?> setOcrTrainingFilePath(String path) {
        setCommandLogLine(getSt(), "Set OCR training file path to : " + path);
        getSt().setStatus(true);
        Map<String, ?> map = buildResponse(4);
        // Null, empty and the literal "null" all clear the path.
        if (path == null || path.isEmpty() || path.equals("null"))
            path = null;
        this.ocrTrainingPath = path;
        return map;
    }

    public Map<String, ?> setInKeyDelay(int delay) {
        setCommandLogLine(getSt(), "Set the delay between key down and key up " + delay);
        getSt().setStatus(true);
        Map<String, ?> map = buildResponse(5);
        keySendDelay = delay;
        return map;
    }

    /**
     * Never throws: a failure from setPropertyInt, including runtime exceptions such as
     * NumberFormatException, is returned as a failed response. noSwipe is true here, so the prior
     * value is recorded.
     */
    public Map<String, ?> setProperty(String propertyName, String value) {
        CommandResult2 res = new CommandResult2();
        disableSt();
        try {
            setPropertyInt(res, propertyName, value, true);
        } catch (Throwable exception) {
            res.setStatus(false);
            return buildExceptionResponseWithSt(res, exception, "Failed to set '" + propertyName + "' to '" + value + "'");
        }
        res.setStatus(true);
        return buildResponseWithSt(res, 5);
    }

    /**
     * Applies one device or session property by name, matching case-insensitively except for
     * CHROME_LOAD_TIMEOUT, which uses equals. When noSwipe is true, the value held before the
     * change is read first so it can be recorded afterwards. An unknown key, or a value that fails
     * to parse, throws InternalException with USER_INPUT_ERROR; a null handler only logs and
     * returns.
     */
    final void setPropertyInt(CommandResult2 res, String propertyName, String value, boolean noSwipe) {
        setCommandLogLine(res, "Set property " + propertyName + " to: " + value);
        // Stays null unless a branch reads the prior value, and a null value is never recorded.
        String currentValue = null;
        DeviceDriver uiHandler = getUiHandler();
        if (uiHandler == null) {
            log.warn("Can not set property " + propertyName + ", can not get device.");
            return;
        }
        if (propertyName.equalsIgnoreCase("adb.port.forward")) {
            // The prior value is read before forwarding, so it holds the port in use before this
            // call.
            if (noSwipe) {
                currentValue = String.valueOf(AdbManager.getInstance().getAdbHubPort());
            }
            // A non-numeric value throws NumberFormatException here rather than InternalException;
            // setProperty still catches it as a Throwable.
            int port = Integer.parseInt(value);
            AdbManager.getInstance().forwardAdbPorts(port);
        } else if (DeviceSetting.CHROME_LOAD_TIMEOUT.equals(propertyName)) {
            int previousValue = -1;
            if (noSwipe) {
                currentValue = String.valueOf(((Device) uiHandler).getWidth2());
            }
            try {
                previousValue = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Negative timeouts are clamped to 0, so "-5" is applied as 0.
            if (previousValue < 0) {
                log.warn("Invalid chrome tab loading timeout, timeout is set to 0.");
                previousValue = 0;
            }
            try {
                ((Device) uiHandler).setBrightness2(previousValue);
            } catch (Exception e) {
                throw new InternalException(e, "The key " + propertyName + " is supported only for Android devices ",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (propertyName.equalsIgnoreCase("screen.quality")) {
            int previousValue = -1;
            if (noSwipe) {
                currentValue = String.valueOf(((Device) uiHandler).getDisplayCount());
            }
            try {
                previousValue = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // The value is clamped into 1..100: "0" becomes 1 and "250" becomes 100.
            if (previousValue <= 0) {
                log.warn("change quality parameter from " + previousValue + " to 1.");
                previousValue = 1;
            } else if (previousValue > 100) {
                log.warn("change quality parameter from " + previousValue + " to 100.");
                previousValue = 100;
            }
            uiHandler.setBrightness(previousValue);

        } else if (propertyName.equalsIgnoreCase("screen.refresh")) {
            int previousValue = -1;
            if (noSwipe) {
                // The ExtendedDeviceController check comes before DeviceController, so a handler
                // matching both reads the IOS rate.
                if (uiHandler instanceof ExtendedDeviceController) {
                    currentValue = String.valueOf(DeviceSetting.IMAGE_RATE_IOS.getIntFor(((Device) uiHandler).getDeviceInfo()));
                } else if (uiHandler instanceof DeviceController) {
                    currentValue = String.valueOf(DeviceSetting.IMAGE_RATE_OTHER.getIntFor(((Device) uiHandler).getDeviceInfo()));
                } else {
                    currentValue = ((Device) uiHandler).getDeviceProperty("image.rate");
                }
            }
            try {
                previousValue = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Negative rates are clamped to 0.
            if (previousValue < 0) {
                log.warn("change quality parameter from " + previousValue + " to 0.");
                previousValue = 0;
            }
            uiHandler.setOrientation(previousValue);
        } else if (propertyName.equalsIgnoreCase("window.size")) {
            int previousValue = -1;
            if (noSwipe) {
                currentValue = String.valueOf(DeviceSetting.WINDOW_SIZE.getIntFor(((Device) uiHandler).getDeviceInfo()));
            }
            try {
                previousValue = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Every negative value collapses to -1, so "-7" is applied as -1.
            if (previousValue < 0) {
                log.warn("change windowSize parameter from " + previousValue + " to -1");
                previousValue = -1;
            }
            uiHandler.setVolume(previousValue);
        } else if (propertyName.equalsIgnoreCase("elementSwipe.partialAppearance")) {
            if (noSwipe) {
                currentValue = String.valueOf(partiallyContained);
            }

            // Boolean.parseBoolean does not throw, so any text other than "true" in any case
            // yields false and this catch is never reached.
            try {
                partiallyContained = Boolean.parseBoolean(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be Boolean(\"true\"\\\"false\")",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (propertyName.equalsIgnoreCase("assert.element.idle")) {
            if (noSwipe) {
                currentValue = String.valueOf(((Device) uiHandler).isSupported());
            }
            boolean previousValue = false;
            // Boolean.parseBoolean never throws; "yes" or "1" silently become false.
            try {
                previousValue = Boolean.parseBoolean(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be Boolean(\"true\"\\\"false\")",
                        InternalException.USER_INPUT_ERROR);
            }
            try {
                ((Device) uiHandler).setMuted(previousValue);
            } catch (Exception e) {
                throw new InternalException(null, "The key " + propertyName + " is supported only for Android devices",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (propertyName.equalsIgnoreCase("android.swipeWithFlick")) {
            if (noSwipe) {
                currentValue = "false";
            }
            boolean previousValue = false;
            try {
                previousValue = Boolean.parseBoolean(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be Boolean(\"true\"\\\"false\")",
                        InternalException.USER_INPUT_ERROR);
            }
            uiHandler.setWifi(previousValue);
        } else if (propertyName.equalsIgnoreCase("WPDevice.nonInstrumented.objects")) {
            if (!(uiHandler instanceof com.torlelin.image.agent.wp.WPDeviceImpl)) {
                throw new InternalException(null, "The key " + propertyName + " is supported only for WindowsPhone devices",
                        InternalException.USER_INPUT_ERROR);
            } else {
                if (noSwipe) {
                    currentValue = ((com.torlelin.image.agent.wp.WPDeviceImpl) uiHandler).getNonInstrumentedObjects();
                }
                ((com.torlelin.image.agent.wp.WPDeviceImpl) uiHandler).setNonInstrumentedObjects(value);
            }
        } else if (propertyName.equalsIgnoreCase("iosDevice.nonInstrumented")) {
            if (!(uiHandler instanceof ExtendedDeviceController)) {
                throw new InternalException(null, "The key " + propertyName + " is supported only for ios devices",
                        InternalException.USER_INPUT_ERROR);
            } else {
                if (noSwipe) {
                    currentValue = (((ExtendedDeviceController) uiHandler).isInstalled3() ? "enable" : "disable");
                }
                // Accepts only true/false or enable/disable in any case; anything else throws. A
                // null value throws NullPointerException inside getBooleanProperty.
                boolean previousValue = getBooleanProperty(value, "iosDevice.nonInstrumented");
                ((ExtendedDeviceController) uiHandler).setAutomated(previousValue);
            }
        } else if (propertyName.equalsIgnoreCase("android.native.nonInstrumented")) {
            if (!(uiHandler instanceof DeviceController)) {
                throw new InternalException(null, "The key " + propertyName + " is supported only for android devices",
                        InternalException.USER_INPUT_ERROR);
            } else {
                if (noSwipe) {
                    currentValue = String.valueOf(((DeviceController) uiHandler).isConnected2());
                }
                // The value is parsed before the online check, so a bad value is reported before
                // an unsupported device.
                boolean previousValue = getBooleanProperty(value, "android.native.nonInstrumented");
                // Throws when isOnline2 is false, even for a well-formed value.
                if (!((DeviceController) uiHandler).isOnline2()) {
                    throw new InternalException(null, "The key " + propertyName + " is supported only for " +
                            "android devices version 4.1 and higher",
                            InternalException.USER_INPUT_ERROR);
                }
                ((DeviceController) uiHandler).setEnabled(previousValue);
            }
        } else if (propertyName.equalsIgnoreCase("clicks.time.gap")) {
            if (noSwipe) {
                currentValue = String.valueOf(((Device) uiHandler).getUptime());
            }
            long previousValue = 0;
            try {
                // Any non-long text, including null, becomes the "Illegal time value" error.
                previousValue = Long.parseLong(value);
            } catch (Exception e) {
                throw new InternalException(null, "Illegal time value", InternalException.USER_INPUT_ERROR);
            }
            try {
                ((Device) uiHandler).setTimeout(previousValue);
            } catch (Exception e) {
                throw new InternalException(null, "The key " + propertyName + " is not supported for the selected device",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (propertyName.equalsIgnoreCase("hybridClick")) {
            if (noSwipe) {
                currentValue = String.valueOf(hybridClick);
            }
            hybridClick = getBooleanProperty(value, "hybridClick");
        } else if (propertyName.equalsIgnoreCase("screen.latency")) {
            if (noSwipe) {
                currentValue = String.valueOf(uiHandler.getBatteryLevel());
            }
            // A non-numeric value throws NumberFormatException, which only setProperty's Throwable
            // catch turns into a failed response.
            uiHandler.setBattery(Integer.parseInt(value));
        } else if (propertyName.equalsIgnoreCase("report.image.width")) {
            if (noSwipe) {
                currentValue = String.valueOf(reportImageWidth);
            }

            // Negative widths fall back to the 400 default; 0 is kept as is.
            reportImageWidth = Integer.parseInt(value);
            if (reportImageWidth < 0) {
                reportImageWidth = 400;
            }
        } else if (propertyName.equalsIgnoreCase("on.device.xpath")) {
            if (noSwipe) {
                currentValue = String.valueOf(onDeviceXPath);
            }

            // Only "true", in any case, enables this; every other value, including null, disables
            // it.
            onDeviceXPath = "true".equalsIgnoreCase(value);

        } else if (propertyName.equalsIgnoreCase("ignore.ocr.recommendation")) {
            if (noSwipe) {
                currentValue = String.valueOf(ignoreOcrRecommendation);
            }
            ignoreOcrRecommendation = "true".equalsIgnoreCase(value);
        } else if (propertyName.equalsIgnoreCase("ios.elementsendtext.action.fire")) {
            if (noSwipe) {
                currentValue = String.valueOf(elementSendTextWithBackSpaceBefore);
            }

            elementSendTextWithBackSpaceBefore = "true".equalsIgnoreCase(value);

        } else if (propertyName.equalsIgnoreCase("ios.atomic.sendText")) {
            if (uiHandler instanceof IosAgentListener) {
                if (noSwipe) {
                    currentValue = String.valueOf(((IosAgentListener) uiHandler).isPaused());
                }
                boolean atomicSendTextEnabled = StringHelper.toBoolean(value, false);
                ((IosAgentListener) uiHandler).setLandscapeLocked(atomicSendTextEnabled);
            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("ios.native.nonInstrumented")) {
            if (uiHandler instanceof ExtendedDeviceController) {
                if (noSwipe) {
                    currentValue = "false";
                }

                boolean recordingEnabled = StringHelper.toBoolean(value, false);
                ((ExtendedDeviceController) uiHandler).setRecording(recordingEnabled);

            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("xcelement.type.include")) {
            if (uiHandler instanceof ExtendedDeviceController) {
                if (noSwipe) {
                    currentValue = "null";
                }
                // Null is passed on when the value is neither true nor false, and the warning is
                // logged only when noSwipe is true.
                Boolean t = null;

                if ("true".equalsIgnoreCase(value) ||
                        "false".equalsIgnoreCase(value)) {
                    t = Boolean.parseBoolean(value);

                } else if (noSwipe) {
                    log.warn("Got inavlid value, value is boolean but got: " + value + " will not use the value");
                }
                ((ExtendedDeviceController) uiHandler).setIncludeElementType(t);

            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("max.text.size")) {
            if (noSwipe) {
                currentValue = "255";
            }
            {
                ((Device) uiHandler).setVolume2(Integer.valueOf(value));
            }
        } else if (propertyName.equalsIgnoreCase("ios.non-instrumented.dump.escape.attributes")) {
            if (uiHandler instanceof IosAgentListener) {
                // This prior value is read whether or not noSwipe is true, but it is recorded only
                // when noSwipe is true.
                currentValue = AppConfiguration.getInstance().getString(ProjectProperty.IOS_ESCAPE_NON_INSTRUMENTED_DUMP_ATTRIBUTES);
                try {
                    boolean value2 = StringHelper.toBoolean(value, false);
                    ((IosAgentListener) uiHandler).setEscapeDumpAttributes(value2);
                } catch (Exception e) {
                    // A failure here is only logged, and the property call still ends normally.
                    log.warn(e.getMessage());
                }
            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("ios.non-instrumented.dump.parameters")) {
            if (uiHandler instanceof IosAgentListener) {
                try {
                    if (noSwipe) {
                        currentValue = AppConfiguration.getInstance().getString(ProjectProperty.IOS_NON_INSTRUMENTED_DUMP_PARAMETERS);
                    }
                    ((IosAgentListener) uiHandler).setSerialNumber(StringHelper.getOrDefault(value, ""));
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("android.instrumentation.security")) {
            if (uiHandler instanceof SecurityModeSettable) {
                if (noSwipe) {
                    currentValue = "smart";
                }
                ((SecurityModeSettable) uiHandler).setSecurityMode(value);
            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("android.instrumentation.camera")) {
            if (uiHandler instanceof DeviceController) {
                if (noSwipe) {
                    currentValue = AppConfiguration.getInstance().getString(ProjectProperty.ANDROID_INSTRUMENTATION_CAMERA);
                }
                // After this is set, the camera support comes from this property rather than from
                // the application configuration.
                ignoreAppProp = true;
                supportCamera = getBooleanProperty(value, "android.instrumentation.camera");
            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("js.max.string.size")) {
            // This prior value is read whether or not noSwipe is true.
            currentValue = String.valueOf(((Device) uiHandler).getPort());
            {
                ((Device) uiHandler).setVolume2(Integer.valueOf(value));
            }
        } else if (propertyName.equalsIgnoreCase("location.service.gps")) {
            if (!(uiHandler instanceof DeviceController)) {
                throw new InternalException(null, "The key " + propertyName + " is supported only for android devices",
                        InternalException.USER_INPUT_ERROR);
            } else {
                boolean enabled = getBooleanProperty(value, "location.service.gps");
                ((DeviceController) uiHandler).setFeatureEnabled(LocationProvider.GPS, enabled);
            }
        } else if (propertyName.equalsIgnoreCase("location.service.network")) {
            if (!(uiHandler instanceof DeviceController)) {
                throw new InternalException(null, "The key " + propertyName + " is supported only for android devices",
                        InternalException.USER_INPUT_ERROR);
            } else {
                boolean enabled = getBooleanProperty(value, "location.service.network");
                ((DeviceController) uiHandler).setFeatureEnabled(LocationProvider.NETWORK, enabled);
            }
        } else if ("ios.auto.dismiss.alerts".equalsIgnoreCase(propertyName)) {
            // This check comes first, so an unsupported device throws before any prior value is
            // read.
            if (!(uiHandler instanceof com.torlelin.device.BaseIosDevice)) {
                throw new InternalException(null, "The key " + propertyName + " is only supported for iOS devices",
                        InternalException.USER_INPUT_ERROR);
            }
            if (noSwipe) {
                currentValue = "false";
            }
            ((Device) uiHandler).setPropertyValue(propertyName, value);
        } else if ("ios.auto.accept.alerts".equalsIgnoreCase(propertyName)) {
            if (!(uiHandler instanceof com.torlelin.device.BaseIosDevice)) {
                throw new InternalException(null, "The key " + propertyName + " is only supported for iOS devices",
                        InternalException.USER_INPUT_ERROR);
            }
            if (noSwipe) {
                currentValue = "false";
            }
            ((Device) uiHandler).setPropertyValue(propertyName, value);
        } else {
            // Any name not listed above is rejected as user input.
            throw new InternalException(null, "The key " + propertyName + " is not supported",
                    InternalException.USER_INPUT_ERROR);
        }
        // Record the previous value under the device's serial number
        if (noSwipe) {
            if (uiHandler instanceof Device && currentValue != null)
                storedProperties.addProperty2(((Device) uiHandler).getDeviceInfo().getSerialNumber(), propertyName, currentValue);
        }
    }

    public Map<String, ?> setAuthenticationReply(String reply, int timeout) {
        CommandResult2 res = new CommandResult2();
        disableSt();
        try {
            ((Device) getUiHandler()).applyAuthResponse(MockAuthenticationResponse.valueOf(reply), timeout);
        } catch (IllegalArgumentException e) {
            res.setStatus(false);
            res.setMessage("setAuthenticationReply failed. See errorMessage for details.");
            return buildExceptionResponseWithSt(res, new InternalException(null, "Illegal argument: " + reply,
                    InternalException.USER_INPUT_ERROR), "Failed to set authentication reply");
        } catch (Throwable throwable) {
            res.setStatus(false);
            res.setMessage("setAuthenticationReply failed. See errorMessage for details.");
            return buildExceptionResponseWithSt(res, throwable, "Failed to set authentication reply");
        }
        res.setStatus(true);
        res.setMessage("Authentication reply is set to " + reply);
        return buildResponseWithSt(res, 5);
    }

    /**
     * Parses a strict flag, case-insensitive: "enable" or "true" gives true, "disable" or "false"
     * gives false, and anything else is logged and rejected.
     */
    private boolean getBooleanProperty(String value, String propertyName) {
        boolean res;
        if (value.equalsIgnoreCase("enable") || value.equalsIgnoreCase("true"))
            res = true;
        else if (value.equalsIgnoreCase("disable") || value.equalsIgnoreCase("false"))
            res = false;
        else {
            log.error("The value " + value + " is not supported for property " + propertyName);
            throw new InternalException(null, "The property '" + propertyName + "' can be set only to true/false or " +
                    "enable/disable.", InternalException.USER_INPUT_ERROR);
        }
        return res;
    }

    public Map<String, ?> setKeyToKeyDelay(int delay) {
        setCommandLogLine(getSt(), "Set the delay between 2 key type to: " + delay);
        getSt().setStatus(true);
        Map<String, ?> map = buildResponse(5);
        keyToKeyDelay = delay;
        return map;
    }

    /**
     * Same as the seven-argument pressWhileNotFound with both extra int arguments set to 0.
     *
     * @see Controller#pressWhileNotFound(String, String, int, String, int, int, int)
     */
    public Map<String, ?> pressWhileNotFound(String locator, String text, String zone, int times, int interval) {
        return pressWhileNotFound(locator, text, 0, zone, 0, times, interval);
    }

}
