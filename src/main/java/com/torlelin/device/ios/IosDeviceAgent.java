/*
 * Connects one iOS device's IosDevice operations to a remote agent through two clients, both
 * addressed by the device serial number: a devices client for connection and stability checks, and
 * an automation client for UI actions and queries. The constructor reads "host:port" from the
 * device info, builds both clients with a 30000 timeout, then calls restartPaltiel so a live XC
 * connection exists before use. Most methods forward their arguments unchanged to the automation
 * client. dump is the exception: it merges custom or loaded dump parameters and a product setting
 * into the options before sending them as JSON.
 */
package com.torlelin.device.ios;

import com.torlelin.settings.ProductSettings;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosAutomationService;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsBuilder;
import com.torlelin.device.ios.xcautomation.DumpParameters;
import com.torlelin.device.ios.xcautomation.IosDevice;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.commands.ArgumentMap;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

import org.apache.log4j.Logger;

public class IosDeviceAgent implements IosDevice {

    private static final Logger log = Logger.getLogger(IosDeviceAgent.class);
    /**
     * Client for connection-level calls such as XC availability, stability and closing; stays null
     * if the constructor failed before creating it.
     */
    private IosDevicesService devicesService = null;
    /**
     * Client for all UI automation calls; after a failed constructor, isAlive or close it may be
     * null or already closed.
     */
    private IosAutomationService automationService = null;
    protected DeviceInfo deviceInfo;
    private final String serialNumber;
    /**
     * Fixed once from the device model and only returned by getScale.
     */
    private final double pixelScale;
    /**
     * Reloaded on every dump call and used only when no custom parameters are configured.
     */
    private DumpParameters dumpSettings = new DumpParameters();
    /**
     * Filled from JSON by setDumpParameters; once configured it takes precedence over dumpSettings
     * in every dump.
     */
    private DumpParameters customDumpSettings = new DumpParameters();

    IosDeviceAgent(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.serialNumber = deviceInfo.getSerialNumber();
        pixelScale = getScaleForDevice(deviceInfo.getModel());
        // DeviceNeedsRecoveryException passes through unchanged; any other failure is logged, the
        // clients built so far are closed, and construction still completes.
        try {
            log.info("Starting PaltielX process...");
            // The agent is expected as host:port, e.g. "host:8080" gives host "host" and port
            // 8080; a value with no colon fails on str[1] and a non-numeric port fails in
            // parseInt, and both end in the generic catch.
            String[] str = deviceInfo.getRemoteAgent().split(":");
            int port = Integer.parseInt(str[1]);
            devicesService = AgentManagementClientFactory.createIosService(str[0], port, 30000, deviceInfo.isAgentSecured());
            automationService = AgentManagementClientFactory.createIosAutomationService(str[0], port, 30000, deviceInfo.isAgentSecured());
            // Must come after both clients exist, because restartPaltiel queries devicesService.
            restartPaltiel();
        } catch (DeviceNeedsRecoveryException e) {
            // Just let the exception throw up.
            throw e;
        } catch (Exception e) {
            log.warn("could not create remote XC connection to device: " + deviceInfo.getSerialNumber(), e);
            if (devicesService != null) {
                AgentManagementClientFactory.closeClient(devicesService);
            }
            if (automationService != null) {
                AgentManagementClientFactory.closeClient(automationService);
            }
        }
    }

    @Override
    public void initialize() {
        devicesService.verifyDeviceStable(serialNumber);
    }

    @Override
    public String restartPaltiel(){
        log.info("Starting restart PaltielX process...");
        // Only when the agent reports no live XC connection is the first server known to
        // CloudServerManager asked to initialize the device; the method returns null in every
        // case.
        boolean xcConnectionAvailable = devicesService.isXCConnectionAvailable(deviceInfo.getSerialNumber());
        log.info("Is remote XC Connection alive: " + xcConnectionAvailable);
        if (!xcConnectionAvailable) {
            String serverName = CloudServerManager.getInstance().getFirstServerName();
            CloudServerManager.getInstance().getServer(serverName).makeSureIosDeviceInitialized(deviceInfo.getSerialNumber());
            log.info("Created remote XC connection to device: " + deviceInfo.getSerialNumber());
        }
        return null;
    }

    @Override
    public double getScale() {
        return pixelScale;
    }

    @Override
    public boolean isAlive() {
        // Any failure of the check counts as a dead connection: it is logged, both clients are
        // closed, and false is returned instead of throwing.
        try {
            return devicesService.isXCConnectionAvailable(serialNumber);
        } catch (Exception e) {
            log.warn("Could not close remote XC connection to device: " + deviceInfo.getSerialNumber(), e);
            if (devicesService != null) {
                AgentManagementClientFactory.closeClient(devicesService);
            }
            if (automationService != null) {
                AgentManagementClientFactory.closeClient(automationService);
            }
            return false;
        }
    }

    @Override
    public String getDeviceModel() {
        return devicesService.getCurrentFrontMostApp(serialNumber);
    }

    @Override
    public void close() {
        try {
            // A failure here is logged and not rethrown, and both underlying clients are closed as
            // well.
            devicesService.closeXCConnection(serialNumber);
        } catch (Exception e) {
            log.warn("Could not close remote XC connection to device: " + deviceInfo.getSerialNumber(), e);
            if (devicesService != null) {
                AgentManagementClientFactory.closeClient(devicesService);
            }
            if (automationService != null) {
                AgentManagementClientFactory.closeClient(automationService);
            }
        }
    }

    @Override
    public String getVersion() {
        return automationService.getVersion(serialNumber);
    }

    @Override
    public void tapAt(int x, int y, boolean inPixels) {
        automationService.click(serialNumber, x, y, inPixels);
    }

    @Override
    public void tapAtWithDelay(int x, int y, boolean inPixels, int repeat, int tapInterval, int delay) {
        automationService.repeatedClick(serialNumber, x, y, inPixels, repeat, tapInterval, delay);
    }

    @Override
    public void type(String text) {
        automationService.type(serialNumber, text);
    }

    @Override
    public String dump(DumpOptions uiDumpOptions) {
        dumpSettings.loadParameters();
        // A builder is made only when something must change; with neither parameter set configured
        // and the setting not "false", uiDumpOptions is sent exactly as given.
        DumpOptionsBuilder builder = null;
        // Custom parameters win, so at most one of the two sets is applied per call.
        if (customDumpSettings.isConfigured()) {
            builder = DumpOptions.builderFromDumpOptions(uiDumpOptions);
            applyDumpSettings(customDumpSettings, builder);
        } else if (dumpSettings.isConfigured()) {
            builder = DumpOptions.builderFromDumpOptions(uiDumpOptions);
            applyDumpSettings(dumpSettings, builder);
        }
        // Only the exact string "false" turns off element types; a missing setting or any other
        // value leaves that option alone.
        if ("false".equals(ProductSettings.getInstance().getSetting("xcelement.type.include"))) {
            if (builder == null) {
                builder = DumpOptions.builderFromDumpOptions(uiDumpOptions);
            }
            builder.setIncludeXCElementType(false);
        }
        if (builder != null) {
            uiDumpOptions = builder.build();
        }
        DumpOptions.fromJson(uiDumpOptions.getAsJson());
        // The options reach the agent as their JSON form.
        return automationService.dump(serialNumber, uiDumpOptions.getAsJson());
    }

    private void applyDumpSettings(DumpParameters dumpSettings, DumpOptionsBuilder builder) {
        // Each limit is sent as a string extra option, e.g. a max depth of 50 becomes "maxDepth" =
        // "50".
        builder.addExtraOption("maxDepth", "" + dumpSettings.getMaxDepth());
        builder.addExtraOption("maxArrayCount", "" + dumpSettings.getMaxArrayCount());
        builder.addExtraOption("maxChildren", "" + dumpSettings.getMaxChildren());
        builder.addExtraOption("traverseFromParentsToChildren", "" + dumpSettings.getTraverseFromParentsToChildren());
    }

    @Override
    public void swipe(int startPointX, int startPointY, int endPointX, int endPointY,
                      long swipeDuration, boolean inPixels, int numOfSteps) {
        automationService.sendSwipe(serialNumber, startPointX, startPointY, endPointX, endPointY, swipeDuration, inPixels, numOfSteps);
    }

    @Override
    public void pressAt(int x, int y, long holdTimeMillis) {
        automationService.longClick(serialNumber, x, y, holdTimeMillis);
    }

    @Override
    public void setCaptureEnabled(boolean enabled) {
        automationService.changeOrientation(serialNumber, enabled);
    }

    @Override
    public String dumpUi(boolean isLandscape) {
        return automationService.getOrientation(serialNumber, isLandscape);
    }

    @Override
    public void pinch(Point firstPoint, Point secondPoint, Point endFirstPoint, Point endSecondPoint, long duration) {
        // The points are reordered for the remote call: it takes each finger's start and end point
        // together, while pinch gets both start points first and both end points after them.
        automationService.pinch(serialNumber, firstPoint, endFirstPoint, secondPoint, endSecondPoint, duration);
    }

    @Override
    public void sendInput(String locator, int x, int y, int width, int height, String wheel, String value, boolean byValue, boolean async) {
        automationService.select(serialNumber, locator, x, y, width, height, wheel, value, byValue, async);
    }

    @Override
    public void moveWheel(String locator, int x, int y, int width, int height, String wheel, int steps, String direction) {
        automationService.movePickerWheelBy(serialNumber, locator, x, y, width, height, wheel, steps, direction);
    }

    @Override
    public String[] queryElements(String locator, int x, int y, int width, int height, int wheelIndex) {
        return automationService.getPickerValues(serialNumber, locator, x, y, width, height, wheelIndex);
    }

    @Override
    public void setQuality(int quality) {
        automationService.setImageQuality(serialNumber, quality);
    }

    @Override
    public String getDeviceTime() {
        return automationService.getDeviceTime(serialNumber);
    }

    @Override
    public void handleAllAlerts(Map<String, Object> arguments) {
        automationService.handleAllAlerts(serialNumber, arguments);
    }

    @Override
    public void setAlertsHandlingRules(Map<String, Object> arguments) {
        automationService.setAlertsHandlingRules(serialNumber, arguments);
    }

    @Override
    public void setImageRate(long imageRate) {
        // The long rate is narrowed to int, so values outside the int range wrap, e.g. 4294967297
        // becomes 1.
        automationService.setImageRate(serialNumber, (int) imageRate);
    }

    @Override
    public void pressVolume(boolean up) {
        automationService.clickVolume(serialNumber, up);
    }

    @Override
    public void clickVolume() {
        automationService.clickPower(serialNumber);
    }

    @Override
    public Dimension getScreenSize() {
        return automationService.getScreenSize(serialNumber);
    }

    /**
     * Returns true on every path; the last flag is passed unchanged to the remote launch.
     */
    private boolean launch(String id, long timeout, Map<String, Object> arguments, boolean relaunchIfAppRunning, boolean bool) {
        automationService.launch(serialNumber, id, timeout, arguments, relaunchIfAppRunning, bool);
        return true;
    }

    @Override
    public void launchApp(String id, long timeout, ArgumentMap argumentMap) {
        // Reads the "relaunch" flag, while the whole argument map is still passed on to each
        // launch.
        final boolean relaunchIfAppRunning = argumentMap.getBoolean("relaunch");
        // launch returns true, so the loop stops after its first pass with i = 1, which sends true
        // as the last argument; the i = 0 pass does not run.
        for (int i = 1; i >= 0; i--) {
            if (launch(id, timeout, argumentMap.toMap(), relaunchIfAppRunning, i > 0)) {
                break;
            }
        }
    }

    @Override
    public void performGesture(String gesture, int timeout) {
        automationService.performGesture(serialNumber, gesture, timeout);
    }

    @Override
    public void resetDevice() {
        automationService.home(serialNumber);
    }

    @Override
    public void lockDevice() {
        automationService.doubleHome(serialNumber);
    }

    @Override
    public String getServerVersion() {
        return automationService.getLocalWiFiAddress(serialNumber);
    }

    @Override
    public String getDeviceName() {
        return automationService.getDeviceLockStatus(serialNumber);
    }

    @Override
    public boolean ping() {
        return devicesService.isXCConnectionAvailable(serialNumber);
    }

    @Override
    public void setDumpParameters(String json) {
        // The JSON is only stored here; it takes effect in the next dump, once isConfigured
        // reports it set.
        customDumpSettings.setParameters(json);
    }


}
