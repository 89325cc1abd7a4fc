package com.torlelin.image.agent;

import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.instrumentation.android.KeyStoreData;
import com.torlelin.device.instrumentation.android.KeystoreUtils;
import com.torlelin.device.screen.Frame2;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.DeviceManager;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.WindowsDevice;
import com.torlelin.image.agent.commands.application.InstallCommand;
import com.torlelin.image.agent.commands.application.LaunchCommand;
import com.torlelin.image.agent.report.ReportEntry;
import com.torlelin.imagestudio.model.BooleanPropertyValue;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.ThreadWaits;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.text.translate.UnicodeEscaper;
import org.apache.log4j.Logger;

public class Controller implements ElementQuery, AgentCommands
{
    /**
     * Bit 1 of the screen-change flag is set only when report images are enabled, so it is either
     * 0 or 2. It is read once when the class loads, so changing the project setting later has no
     * effect on it.
     */
    private static final int CHANGE_SCREEN_OPERATION = (ProjectManager.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 1;
    private static final Logger log = Logger.getLogger(Controller.class.getName());
    private int defaultClickDownTime = 100;
    private static String applicationPackage;
    private static String applicationVersion;
    public static ImageStudioApi controllerUI = new ControllerUIImpl();
    private boolean supportCamera = false;
    private boolean ignoreAppProp = false;
    private boolean isDesktop = true;
    private boolean ocrIgnoreKeySensitive = true;
    private int currentWindowId = -1;
    private Boolean showImageInReport = null;
    private List<ReportEntry> reporters = null;
    private boolean addStepsToReport = true;
    private Boolean showImageInReportOnlyWhenError = null;
    private int sensitivity = 0;
    private String textColor = null;
    private int dragStartDelay = 0;
    private int keySendDelay = -1;
    private String appTitle1;
    private Integer clickTimeout = 10000;
    private boolean focused = false;

    public Map<String, ?> setWindowSize(int width, int height)
    {
        try
        {
            setCommandLogLine(getSt(), "Set " + getAppTitle() + " window size to width: " + width + ", height: " + height);

            // Only the width and height change; the window's current x and y are kept.
            final Rectangle rectangle = getUiHandler().getElementBoundsAt(getAppTitle(), currentWindowId);
            rectangle.width = width;
            rectangle.height = height;

            // The requested size is clipped to the screen first, and the resize flick uses the
            // clipped rectangle. The stored window position therefore matches what was actually
            // applied.
            final Rectangle rectangle1 = WindowsDevice.clipToScreen(rectangle);
            getUiHandler().performFlick(getAppTitle(), rectangle1.x, rectangle1.y, rectangle1.x + rectangle1.width,
                    rectangle1.y + rectangle1.height);

            setWindowPosition(rectangle1);

            getSt().setScreen(getScreen(true));
            getSt().setStatus(true);

            return buildResponse(5);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to set window size");
        }
    }

    private boolean winActivate(CommandResult2 result)
    {
        focused = true;
        // The "desktop" title, or a null title, uses the whole screen bounds instead of looking up
        // a window.
        if ((getAppTitle() != null) && !getAppTitle().equals("desktop"))
        {
            boolean found = false;
            Rectangle rectangle = null;
            // try twice to get a non-empty window rectangle
            for (int i = 0; i < 2; i++)
            {
                try
                {
                    rectangle = getUiHandler().getElementBoundsAt(getAppTitle(), currentWindowId);
                    if ((rectangle != null) &&
                            (rectangle.width != 0) &&
                            (rectangle.height != 0))
                    {
                        found = true;
                        break;
                    }
                }
                catch (Exception e)
                {
                    logwarn("winActivate", e);
                }
            }

            // This is a third and final attempt. Unlike the loop above, a runtime exception here
            // sets the result's exception and error message, and the method returns false.
            if (!found)
            {
                try
                {
                    rectangle = getUiHandler().getElementBoundsAt(getAppTitle(), currentWindowId);
                    if ((rectangle == null) ||
                            (rectangle.width == 0) ||
                            (rectangle.height == 0))
                    {
                        return false;
                    }
                }
                catch (RuntimeException e)
                {
                    result.setException(new InternalException(e.getCause(), e.getMessage(),
                            InternalException.DEVICE_INTERACTION));
                    result.setErrorMessage("Device " + appTitle1 + " could not be found");
                    return false;
                }
            }

            // currentWindowId is overwritten with the driver's rotation value, and later bounds
            // lookups pass it back.
            currentWindowId = getUiHandler().getRotation();

            setWindowPosition(rectangle);
        }
        else
        {
            setWindowPosition(getUiHandler().getScreenBounds());
        }
        return true;
    }

    @Override
    public DeviceDriver getUiHandler()
    {
        try
        {
            DeviceDriver handler = DeviceManager.getInstance().getDevice(getAppTitle());
            // A Windows-type device is rejected when isDesktop is false. Because the catch below
            // swallows it, callers receive null rather than the exception.
            if (handler.getDeviceType().equals(DeviceType.WINDOWS) && !isDesktop)
            {
                throw new InternalException(null, "The device is offline", InternalException.DEVICE_INTERACTION);
            }
            return handler;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public HashMap<String, ?> getDefaultTimeout()
    {
        HashMap map = new HashMap();
        map.put("logLine", "Get default timeout: " + clickTimeout);
        map.put("timeout", clickTimeout);
        map.put("status", true);
        return map;
    }

    public HashMap<String, ?> setDefaultTimeout(int value)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set default timeout: " + value);
        map.put("status", true);

        // -1 restores the default of 10000 ms; any other value, including 0 or a negative number,
        // is stored as given.
        if (value == -1)
        {
            this.clickTimeout = 10000;
        }
        else
        {
            this.clickTimeout = value;
        }

        // The timeout goes into the map as a string here, while getDefaultTimeout puts in the
        // Integer itself.
        map.put("timeout", clickTimeout.toString());
        return map;
    }

    @Override
    public synchronized HashMap<String, ?> setDragStartDelay(int value)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set drag start delay: " + value);
        map.put("status", true);

        // -1 restores the default delay of 0; other values are stored as given.
        if (value == -1)
        {
            this.dragStartDelay = 0;
        }
        else
        {
            this.dragStartDelay = value;
        }

        return map;
    }

    @Override
    public synchronized int getDragStartDelay()
    {
        return dragStartDelay;
    }

    public HashMap<String, ?> setShowImageInReport(boolean showImageInReport)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set show image in report to: " + showImageInReport);
        map.put("status", true);

        this.showImageInReport = showImageInReport;
        // This sets both flags to the same value, which overrides any earlier
        // setShowPassImageInReport choice.
        this.showImageInReportOnlyWhenError = showImageInReport;

        return map;
    }

    public HashMap<String, ?> setShowReport(boolean value)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set show report to: " + value);
        map.put("status", true);
        this.addStepsToReport = value;
        return map;
    }

    public Map<String, ?> setShowPassImageInReport(boolean showPassImageInReport)
    {
        disableSt();
        CommandResult2 result = new CommandResult2();
        setCommandLogLine(result, "Set show pass image in report to: " + showPassImageInReport);
        setShowPassImageInReportInt(showPassImageInReport, result);
        return buildResponseWithSt(result, 0);
    }

    private void setShowPassImageInReportInt(boolean showPassImageInReport, CommandResult2 result)
    {
        result.setStatus(true);
        showImageInReportOnlyWhenError = showPassImageInReport;
    }

    public HashMap<String, ?> setShowImageAsLink(boolean value)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set show image as link to: " + value);
        map.put("status", true);
        // This requires reporters to be non-null. The field starts as null, and nothing in this
        // class assigns it.
        for (ReportEntry entry : reporters)
        {
            entry.setShowImageAsLink(value);
        }
        return map;
    }

    @Override
    public HashMap<String, ?> setDefaultClickDownTime(int value)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set default click down time: " + value);
        map.put("status", true);

        // -1 restores the default click-down time of 100 ms.
        if (value == -1)
        {
            this.defaultClickDownTime = 100;
        }
        else
        {
            this.defaultClickDownTime = value;
        }
        return map;
    }

    public HashMap<String, ?> setOcrIgnoreCase(boolean value)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set OCR ignore case to: " + value);
        map.put("status", true);
        this.ocrIgnoreKeySensitive = value;
        return map;
    }

    @Override
    public Map<String, ?> reboot(int timeout)
    {
        try
        {
            checkStop();
            String commandLog = "Reboot " + getAppTitle();
            // Reboot timeouts below 40000 ms are raised to 40000. The adjustment is logged and
            // added to the command log line.
            if (timeout < 40000)
            {
                String errorMessage = "Requested timeout " + timeout + " too short, timeout set to " + 40000;
                log.warn(errorMessage);
                timeout = 40000;
                commandLog = commandLog + ".\n" + errorMessage;
            }

            setCommandLogLine(getSt(), commandLog);

            // The returned status only reports whether the device came back within the timeout. A
            // false value becomes an error message, not an exception.
            boolean status = getUiHandler().waitFor2(timeout);
            getSt().setStatus(status);

            if (!status)
            {
                getSt().setErrorMessage("Timed out waiting for device to return after reboot");
            }
            return buildResponse(5);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to reboot the device", 1);
        }
    }

    public Map<String, ?> install(String LocalPath, boolean reInstall)
    {
        return install(LocalPath, reInstall, false);
    }

    private boolean isCameraSupport()
    {
        // When ignoreAppProp is set, the local supportCamera field is used. Otherwise the project
        // property decides, with false as its default.
        if (ignoreAppProp)
        {
            return supportCamera;
        }
        else
        {
            return new BooleanPropertyValue(ProjectProperty.ANDROID_INSTRUMENTATION_CAMERA, false).get();
        }
    }

    @Override
    public Map<String, ?> install(String LocalPathInsideTheClient, boolean Reinstall, boolean autoGrantPermissions)
    {
        return installWithCustomKeystore(LocalPathInsideTheClient, Reinstall, autoGrantPermissions, null, null, null, null);
    }

    public Map<String, ?> installWithCustomKeystore(String LocalPathInsideTheClient, boolean Reinstall, boolean autoGrantPermissions, String keystoreLocalPathInsideTheClient,
                                                    String keyAlias, String storePass, String alisPass)
    {
        CommandResult2 result = new CommandResult2();
        KeyStoreData keyStoreData = null;
        String keyStoreAbsolutePath = "";
        try
        {
            // process custom keystore
            if (keystoreLocalPathInsideTheClient != null && !keystoreLocalPathInsideTheClient.isEmpty())
            {
                setCommandLogLine(getSt(), "Install " + LocalPathInsideTheClient + " signed with the keystore: " + keystoreLocalPathInsideTheClient);
                // Re-signing with a custom keystore is accepted only together with Reinstall;
                // otherwise it is a user input error.
                if (!Reinstall)
                {
                    log.error("Application re-sign is not supported yet without instrumenting the application");
                    throw new InternalException(null, "Application re-sign is not supported ,yet, without instrumenting the application", InternalException.USER_INPUT_ERROR);
                }
                try
                {
                    keyStoreAbsolutePath = getLocalPathFromClientPath(keystoreLocalPathInsideTheClient);
                    KeystoreUtils.validate(keyStoreAbsolutePath, keyAlias, storePass, alisPass);
                    keyStoreData = new KeyStoreData(keyStoreAbsolutePath, keyAlias, storePass, alisPass);
                }
                catch (Exception e)
                {
                    log.error("Invalid keystore was received", e);
                    throw new InternalException(null, "Invalid keystore", InternalException.USER_INPUT_ERROR);
                }
            }
            else
            {
                setCommandLogLine(getSt(), "Install " + LocalPathInsideTheClient);
            }

            // Install needs a USB connection. This check uses the device package's DeviceManager,
            // not the image package's one used elsewhere.
            if (!com.torlelin.device.DeviceManager.getInstance().getOrCreateDevice(getAppTitle()).isUsbConnected())
            {
                return buildInternalExceptionResponse(
                        getSt(),
                        new InternalException(null,
                                "Can not install application without USB connection", InternalException.USER_INPUT_ERROR),
                        "Can not install application without USB connection");
            }

            // The client path is resolved to a local path before the stop check and the install
            // command run.
            LocalPathInsideTheClient = getLocalPathFromClientPath(LocalPathInsideTheClient);
            checkStop();

            Map<String, ?> map = executeCommand(new InstallCommand(getSt(), 5, LocalPathInsideTheClient, Reinstall, autoGrantPermissions, isCameraSupport(), keyStoreData));
            // The package and version are stored in static fields, so they are shared by every
            // Controller instance and overwritten by each install.
            applicationPackage = (String) map.get("Package");
            applicationVersion = (String) map.get("Version");

            return map;
        }
        catch (Throwable e)
        {
            result.setStatus(false);
            log.error("Failed to install application: " + LocalPathInsideTheClient + "; " + e.getMessage());
            return buildExceptionResponse(e, "Failed to install application: " + LocalPathInsideTheClient + "; " + e.getMessage());

        }
    }

    @Override
    public Map<String, ?> applicationClearData(String bundleId)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Clear application data for " + bundleId);
            DeviceDriver uiHandler = getUiHandler();
            uiHandler.applicationClearData(bundleId);
            getSt().setStatus(true);
            return buildResponse(5);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to clear the application data");
        }
    }

    @Override
    public Map<java.lang.String,?> applicationClose(String bundleId)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Close application " + bundleId);

            DeviceDriver uiHandler = getUiHandler();
            boolean status = uiHandler.applicationClose(bundleId);
            getSt().setFound(status);
            getSt().setStatus(true);
            return buildResponse(5);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to close the application");
        }

    }

    public Map<String, ?> extractLanguageFiles(String bundleId,
                                               String outDir,
                                               boolean overwriteExistingFiles)
    {
        String commandLog = "Extract language files from " + bundleId + " to " + outDir + " (allowOverwrite=" + overwriteExistingFiles + ")";
        setCommandLogLine(getSt(), commandLog);
        try
        {
            checkStop();
            Map<String, String> langFiles = controllerUI.loadSettings(outDir, bundleId, overwriteExistingFiles);
            // A null map means nothing was loaded and leaves the text unset. An empty map gives an
            // explanatory message instead.
            if (langFiles != null)
            {
                if (langFiles.isEmpty())
                {
                    getSt().setText("There are no language files for this application");
                }
                else
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Language files:");
                    for (String locale : langFiles.keySet())
                    {
                        sb.append("\n");
                        sb.append(langFiles.get(locale));
                    }
                    getSt().setText(sb.toString() + "\n");
                }
            }
            getSt().setStatus(true);
            getSt().setErrorMessage(null);

            Map<String, Object> response = buildResponse(5);
            if (langFiles != null)
            {
                response.put("LanguageFiles", langFiles);
            }

            return response;
        }
        catch (Throwable e)
        {
            getSt().setText(null);
            getSt().setStatus(false);
            // The exception is not passed on; only its message is kept in the error text.
            return buildExceptionResponse(null, "Failed to extract language files. " + e.getMessage());
        }

    }

    @Override
    public Map<String, ?> uninstall(String appName)
    {

        setCommandLogLine(getSt(), "Uninstall " + appName);

        // This check runs before the try block, so an exception here is not turned into an error
        // response.
        if (!com.torlelin.device.DeviceManager.getInstance().getOrCreateDevice(getAppTitle()).isUsbConnected())
        {
            return buildInternalExceptionResponse(
                    getSt(),
                    new InternalException(null,
                            "Can not uninstall application without USB connection", InternalException.USER_INPUT_ERROR),
                    "Can not uninstall application without USB connection");
        }
        try
        {
            checkStop();
            DeviceDriver uiHandler = getUiHandler();
            // found holds whatever isEnabledFor returns for the app with the flag set to true.
            getSt().setFound(uiHandler.isEnabledFor(appName, true));
            getSt().setStatus(true);
            return buildResponse(5);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to uninstall the application");
        }
    }


    public Map<String, ?> listSelect(String scrollUpCommand, String scrollDownCommand, int timeout, String innerElement, String color, int maxScrolls, String tapCentralDesignatedCommand)
    {
        setCommandLogLine(getSt(), "Navigate list to find '" + innerElement + "'");

        // Null commands and colour become empty strings, and empty means that step is skipped.
        if (scrollUpCommand == null)
        {
            scrollUpCommand = "";
        }
        if (color == null)
        {
            color = "";
        }

        if (tapCentralDesignatedCommand == null)
        {
            tapCentralDesignatedCommand = "";
        }

        try
        {
            boolean activated = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));

            // Giving a text colour also raises sensitivity to 15. Both stay in effect for later
            // commands on this Controller.
            if (color != null && !color.isEmpty())
            {
                textColor = color;

                sensitivity = 15;
            }

            if (activated)
            {
                DeviceDriver uiHandler = getUiHandler();
                //move list to top
                if (scrollUpCommand != null && !scrollUpCommand.isEmpty())
                {
                    // The list is scrolled up maxScrolls times, the same number as the downward
                    // search below.
                    for (int i = 0; i < maxScrolls; i++)
                    {
                        uiHandler.performGesture(scrollUpCommand, getAppTitle(), currentWindowId, false, keySendDelay, keySendDelay);
                    }
                }

                //lets scroll down and look for elements
                getSt().setStatus(true);
                // Up to maxScrolls OCR searches are made, with a scroll down after each miss. With
                // maxScrolls 0 nothing is searched and found stays unset.
                for (int i = 0; i < maxScrolls; i++)
                {
                    checkStop();
                    getSt().setFoundElement(waitForElementInt("TEXT",
                            innerElement,
                            0,
                            timeout,
                            getWindow(),
                            RecognitionMethod.OCR,
                            0,
                            null,
                            textColor,
                            null));
                    if (getSt().getFoundElement() != null)
                    {
                        getSt().setFound(true);
                        break;
                    }
                    else
                    {
                        uiHandler.performGesture(scrollDownCommand, getAppTitle(), currentWindowId, false, keySendDelay, keySendDelay);
                        try
                        {
                            // After scrolling, the wait is half the search timeout. For example, a
                            // timeout of 4000 gives a 2000 ms pause before the next search.
                            Thread.sleep(timeout/2);
                        }
                        catch (InterruptedException e)
                        {
                            // Do nothing
                        }
                    }
                }
                if (getSt().isFound())
                {
                    if(tapCentralDesignatedCommand != null && !tapCentralDesignatedCommand.isEmpty())
                    {
                        uiHandler.performGesture(tapCentralDesignatedCommand, getAppTitle(), currentWindowId, false, keySendDelay, keySendDelay);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to select '" + innerElement + "'", 5);
        }

        final Map<String, ?> response = buildResponse(5);
        return response;
    }

    public Map<String, ?> getProperty(String name)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Get property: " + name);
            // "app.path" is matched case-insensitively and answered locally from the application
            // base directory without asking the device.
            if ("app.path".equalsIgnoreCase(name))
            {
                getSt().setText(ProductSettings.getApplicationBaseDir().getAbsolutePath());
            }
            else
            {
                DeviceDriver uiHandler = getUiHandler();
                getSt().setText(uiHandler.getProperty(name));
                // A null property value is returned as an empty string.
                if (getSt().getText() == null)
                {
                    getSt().setText("");
                }
            }
            getSt().setStatus(true);

            return buildResponse(5);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to get property");
        }
    }

    public Map<String, ?> getDeviceProperty(String name)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Get device property: " + name);

            if ("app.path".equalsIgnoreCase(name))
            {
                getSt().setText(ProductSettings.getApplicationBaseDir().getAbsolutePath());
            }
            else
            {
                DeviceDriver uiHandler = getUiHandler();
                getSt().setText(uiHandler.getProperty(name));
                if (getSt().getText() == null)
                {
                    getSt().setText("");
                }
            }
            getSt().setStatus(true);

            return buildResponse(5);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to get device property");
        }
    }

    public Map<String, ?> getLastSMS(int milliSeconds)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Get Last SMS");

            long msStarted = System.currentTimeMillis();
            getSt().setText(getUiHandler().readLog(milliSeconds));

            getSt().setStatus(true);

            // A null result counts as a timeout only if it came back before milliSeconds had
            // passed. A null returned after the full wait still reports success.
            if (getSt().getText() == null)
            {
                long delta = System.currentTimeMillis() - msStarted;
                if (delta < milliSeconds)
                {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("Time-out while waiting for an SMS - please check if there are SMS on the device.");
                    return buildResponse(5);
                }
            }

            return buildResponse(5);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to get last SMS.");
        }
    }

    public Map<String, ?> getAllSms(int count)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Get All SMS");
            DeviceDriver uiHandler = getUiHandler();
            String[] allMessages = uiHandler.getScreenshots(count);
            int indexCounter = 1;
            StringBuffer stringBuffer = new StringBuffer();
            for (String message : allMessages)
            {
                stringBuffer.append("Sms number : " + indexCounter + "\n");
                stringBuffer.append(message + "\n");
                indexCounter++;
            }
            getSt().setTexts(allMessages);
            // The text always begins with a newline, so it is never null and the check below
            // cannot fail.
            getSt().setText("\n" + stringBuffer.toString());
            getSt().setStatus(true);
            if (getSt().getText() == null)
            {
                getSt().setStatus(false);
                getSt().setErrorMessage("Timed-out while waiting for an SMS.");
                return buildResponse(5);
            }
            for(int i=0; i<getSt().getTexts().length; i++){

                // Characters at or above code point 55296 are escaped as Unicode escapes in the
                // returned texts. The combined text set above keeps them unescaped.
                getSt().getTexts()[i] = (UnicodeEscaper.above(55296).translate(getSt().getTexts()[i]));
            }
            return buildResponse(5);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to get all SMS.");
        }

    }

    public Map<String, ?>  clearAllSms()
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Clear all SMS");
            DeviceDriver uiHandler = getUiHandler();
            uiHandler.clearAllSms();
            getSt().setStatus(true);
            return buildResponse(5);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to clear SMS.");
        }
    }

    public Map<java.lang.String, ?> sync(int stabilization, int threshold, int timeout)
    {
        try
        {
            setCommandLogLine(getSt(), "Synchronize screen");

            Frame2 img = getScreen(false);
            getSt().setScreen(img);

            long t0 = System.currentTimeMillis();
            while (true)
            {
                checkStop();

                // The timeout is checked before each sleep, so the total wait can run past timeout
                // by up to one stabilization interval plus one capture.
                long delta = System.currentTimeMillis() - t0;
                if (delta > timeout)
                {
                    getSt().setFound(false);
                    getSt().setStatus(true);
                    break;
                }
                ThreadWaits.sleep(stabilization);
                Frame2 img1 = getScreen(false);
                BufferedImage bi1 = img1.getImage();
                BufferedImage bi2 = img.getImage();
                if (!ImageUtils.isSimilar(bi1, bi2, threshold))
                {
                    // When the screen is still changing, the newest frame becomes the reference.
                    // Stability means two frames in a row, taken one stabilization interval apart,
                    // are within threshold of each other.
                    img = img1;
                    continue;
                }
                getSt().setFound(true);
                getSt().setStatus(true);
                break;
            }

            // The flags are 1, then 2 only when report images are enabled, then 4. When images are
            // enabled the combined value is 7; otherwise it is 5.
            return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to synch UI", 5);
        }
    }

    public Map<java.lang.String, ?> syncElements(int silenceTime, int timeout)
    {
        try
        {
            long tsStart;
            long tsLastChaneOfUI;
            int WAIT_TIME_SYNC_DEFAULT = 500;

            setCommandLogLine(getSt(), "Synchronize UI elements");

            getSt().setScreen(getScreen(true));
            tsStart = System.currentTimeMillis();
            DeviceDriver uiHandler = getUiHandler();
            DumpNode oldDump = uiHandler.getDump();
            tsLastChaneOfUI = tsStart;
            // If timeout is not greater than silenceTime, the loop is skipped and the response
            // carries only the error message. For example, silenceTime 3000 with timeout 2000
            // never polls at all.
            if (timeout > silenceTime)
            {
                while (true)
                {
                    // A null dump from the device stops the wait with a device-interaction error
                    // instead of treating the screen as stable.
                    if (oldDump == null)
                    {
                        throw new InternalException(null, "Native dump could not be executed", InternalException.DEVICE_INTERACTION);
                    }
                    checkStop();
                    long now = System.currentTimeMillis();
                    if ((now - tsStart) > timeout)
                    {
                        getSt().setFound(false);
                        getSt().setStatus(true);
                        break;
                    }
                    else
                    {
                        ThreadWaits.sleep(WAIT_TIME_SYNC_DEFAULT);
                        DumpNode newDump = uiHandler.getDump();
                        // Any difference between consecutive dumps restarts the silence window.
                        // Success therefore needs silenceTime milliseconds with no change, checked
                        // every 500 ms.
                        if (!oldDump.equals(newDump))
                        {
                            tsLastChaneOfUI = System.currentTimeMillis();
                        }
                        if ((System.currentTimeMillis() - tsLastChaneOfUI) >= silenceTime)
                        {
                            getSt().setFound(true);
                            getSt().setStatus(true);
                            break;
                        }
                        // Each poll is compared with the one just before it, not with the first
                        // dump.
                        oldDump = newDump;
                    }
                }
            }
            else
            {
                buildErrorMessage("Timeout too short for the requested silent time");
            }

            // This uses the same flag combination as sync: 7 when report images are enabled, 5
            // otherwise.
            return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to synch UI", 5);
        }
    }

    @Override
    public Map<String, ?> launch(String bundleId, boolean instrument, boolean exactPath)
    {
        return nativeLaunch(bundleId, instrument, exactPath);
    }

    public Map<String, ?> launch(String bundleId, Map<String, ?> clearData)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Launch " + bundleId);
            ExecutionContext context = createExecutionContext();

            // The raw cast passes clearData to LaunchCommand without any element type checks.
            return executeCommand(new LaunchCommand(context, bundleId, (Map) clearData, 5));
        }
        catch (InternalException e)
        {
            return buildExceptionResponse(e, e.getMessage());
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Launch Application Command Failed.");
        }
    }

}
