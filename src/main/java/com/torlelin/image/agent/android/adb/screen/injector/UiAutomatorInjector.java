/*
 * Adapts the Android device API to a remote agent. Device actions are forwarded as uiautomator
 * calls on an AndroidDevicesService client, each keyed by the device's serial number. The
 * constructor parses the agent's host and port and builds that client once. init must succeed
 * before the other calls, since it initialises the remote automator and calls startScreenMonitor;
 * close undoes both. Several interface methods do nothing, return null or false, or throw
 * InternalException, and failure handling differs per method: some log or return false, while
 * others let the client's exception propagate.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.AndroidDeviceApi;
import com.torlelin.device.android.AndroidDeviceBase;
import com.torlelin.device.android.AndroidWebElement;
import com.torlelin.device.android.ScreenFrame;
import com.torlelin.device.android.ScreenMode;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;

import java.awt.Dimension;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

public class UiAutomatorInjector extends AndroidDeviceBase implements AndroidDeviceApi {

    private static Logger log = Logger.getLogger(UiAutomatorInjector.class);

    private final AndroidDevicesService devicesService;
    private final String host;
    private final int port;
    private final boolean agentSecured;

    /**
     * The remote-agent string is split on ':' into host and port, so "agent:9000" gives host
     * "agent" and port 9000. A value without a colon throws ArrayIndexOutOfBoundsException, and a
     * non-numeric port throws NumberFormatException.
     */
    UiAutomatorInjector(DeviceInfo device) {
        this.device = device;
        String remoteAgent = device.getRemoteAgent();
        host = remoteAgent.split(":")[0];
        port = Integer.parseInt(remoteAgent.split(":")[1]);
        agentSecured = device.isAgentSecured();
        // One client is built here and shared by all forwarding methods; host, port and the
        // secured flag stay fixed for the life of this object.
        devicesService = AgentManagementClientFactory.createAndroidService(host, port,
                60000, agentSecured);
    }

    @Override
    public void init() {
        // On any exception the init sequence is tried exactly once more, and init gives up only if
        // that retry also fails.
        try {
            devicesService.uiautomatorInit(device.getSerialNumber());
            startScreenMonitor();
        } catch (Exception e) {
            // one retry before giving up
            try {
                devicesService.uiautomatorInit(device.getSerialNumber());
                startScreenMonitor();
            } catch (Exception retryError) {
                String message = "Failed to init remote automator";
                // close runs before the throw so that a monitor started by a partly successful
                // attempt is stopped. close catches and logs a failing remote close, so the
                // InternalException below still reaches the caller.
                close();
                // The exception wrapped is e from the first attempt; retryError is not attached.
                throw new InternalException(e, message, InternalException.DEVICE_INTERACTION);
            }
        }
    }

    @Override
    public void close() {
        stopScreenMonitor();
        try {
            devicesService.uiautomatorClose(device.getSerialNumber());
        } catch (Exception e) {
            // The failure is logged and swallowed, so close can be called from init's failure path
            // without replacing the error being thrown there.
            log.error("Failed to close remote automator", e);
        }
    }

    @Override
    public void addBlock(BlockInstractions b) {
    }

    /**
     * getOsVersion and getDeviceId return null here, so callers must handle a null value.
     */
    @Override
    public String getOsVersion() {
        return null;
    }

    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    public void startStreaming(int fromX, int fromY, int toX, int toY, int delta, long interval, boolean state, Dimension dimension) {
        try {
            // Forwards all arguments to the remote swipe call. Any failure is only logged, so the
            // caller cannot tell whether the swipe ran.
            devicesService.uiautomatorSwipe(device.getSerialNumber(), fromX, fromY, toX, toY, delta, interval, state, dimension);
        } catch (Exception e) {
            log.error("Failed to execute swipe ", e);
        }
    }

    @Override
    public void installAppAt(String text, int index, boolean flag) {
        // Forwards text, index and flag to uiautomatorSendText; unlike startStreaming, exceptions
        // from the client propagate.
        devicesService.uiautomatorSendText(device.getSerialNumber(), text, index, flag);

    }

    @Override
    public void setBrightness(int brightness) {
        throw new InternalException(null, "Command not supported", InternalException.OPERATION_FAILURE);
    }

    @Override
    public void setQuality(int quality) {
        devicesService.uiautomatorSetQuality(device.getSerialNumber(), quality);
    }

    @Override
    public void setScale(int scale) {
        // The scale value is sent as the remote refresh setting.
        devicesService.uiautomatorSetRefresh(device.getSerialNumber(), scale);
    }

    @Override
    public boolean tapAt(int x, int y, boolean b) {
        // Sends only a touch-down at (x, y). The flag b is ignored, and the result is false only
        // when the remote call throws.
        try {
            devicesService.uiautomatorTouchDown(device.getSerialNumber(), x, y);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean holdAt(int x, int y, boolean b) {
        // Sends only a touch-up at (x, y), with the same true/false contract as tapAt.
        try {
            devicesService.uiautomatorTouchUp(device.getSerialNumber(), x, y);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void moveTo(int x, int y) {
        devicesService.uiautomatorTouchMove(device.getSerialNumber(), x, y);
    }

    @Override
    public String getCurrentActivity() {
        return devicesService.uiautomatorGetDeviceTime(device.getSerialNumber());
    }

    @Override
    public boolean isFileExists(String filePath) {
        return false;
    }

    @Override
    public String runShellCommand(String... vars) {
        // A space is appended after each argument, so {"ls", "-l"} gives "ls -l " with a trailing
        // space; null or no arguments send "".
        String command = "";
        int index = 0;
        while (vars != null && index < vars.length) {
            command = command + vars[index++] + " ";
        }
        return devicesService.uiautomatorRunAdbShell(device.getSerialNumber(), command);
    }

    @Override
    public AndroidWebElement findElement(String attribute, String value, int method) {
        throw new InternalException(null, "Command not supported", InternalException.OPERATION_FAILURE);
    }

    @Override
    public void enableGestures(boolean rotation, boolean zoom, int resolutionX, int resolutionY, int delaySteps) {
        devicesService.uiautomatorPinch(device.getSerialNumber(), rotation, zoom, resolutionX, resolutionY, delaySteps);
    }

    @Override
    public void setRotationLocked(boolean flag) {
        devicesService.uiautomatorSetFlickSwipe(device.getSerialNumber(), flag);
    }

    @Override
    public void swipe(int startX, int startY, int endX, int endY, int steps) {
        devicesService.uiautomatorFlickSwipe(device.getSerialNumber(), startX, startY, endX, endY, steps);
    }

    @Override
    public void setWakeLock(boolean flag) {
        devicesService.uiautomatorStartBatteryMonitor(device.getSerialNumber(), flag);
    }

    @Override
    public void refreshScreen() {
        devicesService.uiautomatorStopBatteryMonitor(device.getSerialNumber());
    }

    @Override
    public String getState() {
        return devicesService.uiautomatorDumpWindowHierarchy(device.getSerialNumber());
    }

    @Override
    public boolean isAppRunning(String orientation) {
        try {
            // Any value other than the LANDSCAPE key name, null included, sends false to the
            // remote orientation call. The return value only reports whether that call threw.
            devicesService.uiautomatorChangeOrientation(device.getSerialNumber(), (Orientation.LANDSCAPE.getKeyName().equals(orientation)));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void longTap(int x, int y, long duration) {
        devicesService.uiautomatorDoubleClick(device.getSerialNumber(), x, y, duration);
    }

    @Override
    public void doubleTap(int x, int y) {
        devicesService.uiautomatorClick(device.getSerialNumber(), x, y);
    }

    @Override
    public void pinchAt(int x, int y, int scale) {
        devicesService.uiautomatorLongClick(device.getSerialNumber(), x, y, scale);
    }

    @Override
    public void launchApp(String appName) {
        devicesService.uiautomatorInjectText(device.getSerialNumber(), appName);


    }

    @Override
    public void tap(int x, int y) {
        // Sends the same remote touch-down as tapAt, but exceptions propagate instead of becoming
        // false.
        devicesService.uiautomatorTouchDown(device.getSerialNumber(), x, y);

    }

    @Override
    public void zoomAt(int x, int y) {
        devicesService.uiautomatorTouchUp(device.getSerialNumber(), x, y);
    }

    @Override
    public String getDeviceInfo() {
        return devicesService.uiautomatorGetForegroundPackage(device.getSerialNumber());
    }

    @Override
    public OperationResult dumpElements(DumpNode dumpNode, String[] args) {

        // Sends the node's "class" property value, its screen bounds and args[0]. args must hold
        // at least one element, or this throws ArrayIndexOutOfBoundsException.
        return devicesService.uiautomatorSendText(device.getSerialNumber(), dumpNode.getProperties().get("class").getValue(),
                dumpNode.getScreenBounds().x, dumpNode.getScreenBounds().y, dumpNode.getScreenBounds().width,
                dumpNode.getScreenBounds().height, args[0]);

    }

    @Override
    public OperationResult dumpScreen(DumpNode dumpNode, String[] args) {
        // Uses the same argument layout as dumpElements, sent to the remote swipe-text call.
        return devicesService.uiautomatorSwipeText(device.getSerialNumber(), dumpNode.getProperties().get("class").getValue(),
                dumpNode.getScreenBounds().x, dumpNode.getScreenBounds().y, dumpNode.getScreenBounds().width,
                dumpNode.getScreenBounds().height, args[0]);

    }

    @Override
    public void onDeviceEvent(ScreenMode screenMode) {
    }

    @Override
    public void setScreenshotEnabled(boolean b) {
    }

    @Override
    public void connect(String s, SocketFactory socketFactory) {
        // Always throws, classed as USER_INPUT_ERROR rather than the OPERATION_FAILURE used by the
        // other throwing methods here.
        throw new InternalException(null, "Custom Keyboard is not supported for cloud devices", InternalException.USER_INPUT_ERROR);
    }

    @Override
    public ScreenFrame getFrame(long timeout) {
        return null;
    }


    @Override
    public void restartDevice() {
        devicesService.uiautomatorUnlockDevice(device.getSerialNumber());
    }
}
