/*
 * Drives a UI automation agent on an Android device through a newline-delimited JSON socket.
 * start() picks a session id and base port, kills a running uiautomator process found through ps,
 * pushes the agent jar when needed, launches it and opens a forwarded command socket. After that,
 * every public action turns a gesture, key, text or query into a command through
 * sendCommandWithResponse, which writes the command and reads its one reply line under socketLock.
 * An IOException on the socket closes the socket and forwards and clears init, so a later start()
 * sets the session up again. close() sends exit and tears the connections down.
 */
package com.torlelin.device.android;

import com.torlelin.device.BaseDevice;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.KeyPress;
import com.torlelin.device.Orientation;
import com.torlelin.device.StreamConfig;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.StringHelper;
import com.torlelin.utils.ThreadWaits;
import com.google.common.base.CharMatcher;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance owns one socket session: launchAutomator creates the writer and reader together,
 * and all sends and reads go through socketLock.
 */
public class UiAutomatorClient {


    static Logger _log = Logger.getLogger(UiAutomatorClient.class);
    /**
     * Resolved under user.dir/bin/adb on the host and pushed to /data/local/tmp on the device.
     */
    private static String automatorJarName = "UIAutomator.jar";

    private final AndroidDevice adbDevice;
    private String id;
    /**
     * Stays -1 until initSession picks a free port. That base port carries the screen stream, port
     * + 1 the commands and port + 2 the stream front.
     */
    private int port = -1;

    private BaseDevice deviceInfo;
    private boolean init = false;
    private Socket socket = null;
    private BufferedWriter socketWriter = null;
    private BufferedReader socketReader = null;
    /**
     * Comma-terminated list of traced log tags, for example "BATTERY,". It is updated atomically
     * in setBatteryTracing.
     */
    private final AtomicReference<String> tracedTags = new AtomicReference<>("");
    private final Lock socketLock = new ReentrantLock();
    /**
     * Static, so it is shared by every client in the JVM. It holds the serials whose jar was
     * pushed, which means the first start for a device always pushes and later starts compare MD5
     * sums instead.
     */
    private static Set<String> pushedDeviceIds = ConcurrentHashMap.newKeySet();
    /**
     * The forward names let closeConnections remove each forward by name without keeping the
     * forwarded address.
     */
    final String commandForwardName = "ui_automator_command";
    final String screenForwardName = "ui_automator_screen";

    private StringFormatter adbShell = null;
    /**
     * When true, swipeAlongPath skips the point path and uses the plain swipe method.
     */
    private boolean directSwipe = false;
    private PortForwarder portForwarder = null;
    private DeviceLogger reporter;

    protected HashMap<String, String> settings;

    public UiAutomatorClient(BaseDevice deviceInfo, PortForwarder portForwarder, StringFormatter adb, DeviceLogger reporter, HashMap<String, String> settings, AndroidDevice adbDevice) {
        this.deviceInfo = deviceInfo;
        this.portForwarder = portForwarder;
        this.adbShell = adb;
        this.reporter = reporter;
        this.settings = settings;
        this.adbDevice = adbDevice;
    }

    /**
     * Synchronized and guarded by init, so repeated or concurrent calls set up only one session.
     * initSession must run first because launchAutomator reads port and id. The serial is recorded
     * only after pushUiAutomatorFile returns, since that method throws on failure.
     */
    public synchronized void start(StreamConfig sConfig) {
        if (init) {
            return;
        }
        initSession();

        AndroidDevice2 adbDevice2 = AndroidDevice2.forSerial(this.deviceInfo.getSerialNumberRaw());
        killOldAutomator(adbDevice2);
        if (isPushRequired()) {
            pushUiAutomatorFile();
            pushedDeviceIds.add(deviceInfo.getSerialNumberRaw());
        }
        launchAutomator(adbDevice2, sConfig);

        // Debug mode and init are set only after launchAutomator returns without throwing, so a
        // failed launch leaves the client uninitialised and a later start tries again.
        reporter.setDebugMode(true);
        init = true;
    }

    public boolean isInitialized() {
        return init;
    }

    @SneakyThrows
    private void launchAutomator(AndroidDevice2 adbDevice2, StreamConfig sConfig) {
        // For example, a base port of 5000 gives command port 5001 and stream front port 5002.
        int commandPort = port + 1;
        int streamFrontPort = port + 2;
        UiAutomatorLauncher automatorLauncher;
        int quality = sConfig.getQuality();
        int width = sConfig.getWidth();
        int height = sConfig.getHeight();
        int rate = sConfig.getRate();
        automatorLauncher = new UiAutomatorLauncher(adbShell, port, commandPort,streamFrontPort, id,
                "true".equals(settings.get("emulator")),
                this.deviceInfo.toString(), quality, width, height, rate, adbDevice2);
        automatorLauncher.setPriority(Thread.MAX_PRIORITY);
        automatorLauncher.start();
        // The sync task runs alongside the launcher thread. join waits up to 85200 ms for the sync
        // task only, and then whichever thread is still alive is interrupted before the launcher's
        // failed flag is read.
        SyncUiAutomatorTask syncAutomator = new SyncUiAutomatorTask(adbShell, id);
        syncAutomator.start();
        syncAutomator.join(85200);
        if (syncAutomator.isAlive()) {
            _log.warn("syncAutomator will be interrupted after timeout");
            syncAutomator.interrupt();
        }
        if (automatorLauncher.isAlive()) {
            _log.warn("automatorLauncher will be interrupted after timeout");
            automatorLauncher.interrupt();
        }
        if (automatorLauncher.failed) {
            _log.warn("automatorLauncher failed");
            throw new InternalException(null, "automatorLauncher failed", InternalException.DEVICE_INTERACTION);
        }

        // The command port is forwarded under commandForwardName so that closeConnections can
        // remove it by name. Every later sendCommand depends on this socket.
        InetSocketAddress isa = portForwarder.openForward(-1, commandPort, commandForwardName);
        _log.debug("create port forward to automator: " + isa);
        this.socket = portForwarder.openSocket(isa, 0);

        // No charset is given, so both streams use the platform default encoding for the JSON
        // lines.
        socketWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        _log.debug("Init socket to automator: " + isa);
    }



    /**
     * InternalException from pushFile is unchecked, so this catch logs both step entries as
     * failures and rethrows the error wrapped. start() then aborts before the serial is recorded.
     */
    private void pushUiAutomatorFile() {
        try {
            reporter.logMessage(" 3.5.2.1 Push UI Automator file");
            pushFile(automatorJarName);
            reporter.logDetails(" 3.5.2.1 Push UI Automator file", "Success");
            reporter.logDetails("Device Host Machine Connectivity", "Success");
        } catch (RuntimeException e) {
            reporter.logException(" 3.5.2.1 Push UI Automator file", "Failure", e);
            reporter.logException("Device Host Machine Connectivity", "Failure", e);
            throw new RuntimeException("Failed to push UIAutomator file", e);
        }
    }

    private void pushFile(String name) {
        // For example, with user.dir set to /opt/app, /opt/app/bin/adb/UIAutomator.jar is pushed
        // to /data/local/tmp/UIAutomator.jar. Any failure becomes an InternalException of type
        // DEVICE_INTERACTION.
        File androidLibFile = new File(new File(new File(System.getProperty("user.dir"), "bin"), "adb"), name);
        _log.debug("Pushing UiAutomation");
        long time = System.currentTimeMillis();
        try {
            adbDevice.pushFile(androidLibFile.getAbsolutePath(), "/data/local/tmp/" + androidLibFile.getName());
        } catch (Exception e) {
            String excMessage = "Failed to push uiautomator file" + e.getMessage();
            throw new InternalException(e, excMessage, InternalException.DEVICE_INTERACTION);
        }
        _log.info("push: " + (System.currentTimeMillis() - time));
    }

    /**
     * Uses "ps -e" when the device passes the ps test and plain "ps" otherwise, piped through grep
     * on the device. Only the second whitespace-separated token of the output is taken as a PID;
     * for a line like "shell 1234 567 … uiautomator", token [1] is "1234". Any failure, including
     * a non-numeric token, is only logged, so start() continues.
     */
    private void killOldAutomator(AndroidDevice2 adbDevice2) {
        try {
            int old_pid = -1;
            String res = adbDevice2.passesPsTest() ? adbShell.executeDefault("shell", "ps", "-e", "|", "grep", "uiautomator") :
                    adbShell.executeDefault("shell", "ps", "|", "grep", "uiautomator");
            _log.info("found uiautomator process - " + res);
            if (res != null && !res.isEmpty()) {
                String splitResult[] = res.split("\\s+");
                if (splitResult != null && splitResult.length > 2) {
                    int realOldPid = Integer.parseInt(splitResult[1]);
                    _log.info("old uiautomator process is " + realOldPid);
                    if (realOldPid > 0) {
                        adbShell.executeDefault("shell", "kill", splitResult[1]);
                        // Short pause after kill before the new agent is launched.
                        ThreadWaits.sleep(300);
                    }
                }
            }
        } catch (Exception e) {
            _log.warn("cannot kill old uiautomator process", e);
        }
    }

    /**
     * A serial not yet pushed in this JVM always needs a push, with no MD5 check. Otherwise the
     * push is skipped only when the device MD5 exists and matches the local one, ignoring case.
     */
    private boolean isPushRequired() {
        if (!pushedDeviceIds.contains(deviceInfo.getSerialNumberRaw())) {
            return true;
        } else {
            final String localMd5 = AndroidDeviceUtils.getLocalUiAutomatorMd5();
            final String deviceMd5 = AndroidDeviceUtils.getUiAutomatorMd5OnDevice(adbShell);
            return deviceMd5 == null || !deviceMd5.equalsIgnoreCase(localMd5);
        }
    }

    /**
     * Returns true only when the agent replies "true", in any case. An unsupported orientation
     * leaves res as "false". A null reply or an exception such as a closed socket also yields
     * false.
     */
    public boolean setOrientation(String orientation) {
        _log.info("Automator set Orientation to " + orientation);
        try {
            String res = "false";
            if (Orientation.AUTO_ROTATE.matches(orientation)) {
                res = sendCommand(false, "unfreezeRotation");
            } else if (Orientation.PORTRAIT.matches(orientation)) {
                res = sendCommand(false, "portrait");
            } else if (Orientation.LANDSCAPE.matches(orientation)) {
                res = sendCommand(false, "landscape");
            } else {
                _log.warn(orientation + " orientation is not supported");
            }

            if ("true".equalsIgnoreCase(res)) {
                return true;
            } else {
                _log.warn("failed to set orientation to " + orientation);
                return false;
            }
        } catch (Exception e) {
            _log.error("failed to set orientation to " + orientation, e);
            return false;
        }
    }

    /**
     * Returns the agent's reply to newDump as is, or null when the command failed.
     */
    public String dumpUiHierarchy() {
        return sendCommand(false, "newDump");
    }


    /**
     * This method is for close and destroying process
     */
    public void close() {
        // exit is sent with response=false, so no reply is awaited. Errors are swallowed so that
        // closeConnections always runs.
        try {
            sendCommandWithResponse(false, "exit", false);
            _log.info("exit Automator");
        } catch (Exception ignored) {
        }

        closeConnections();

    }

    private void closeConnections() {
        // Each teardown step has its own try, so a failure in one does not skip the others.
        // Nulling socket makes later commands fail fast in sendCommandWithResponse.
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            _log.warn("Failed to close uiautimator socket", e);
        }

        try {
            portForwarder.removeForwardByName(commandForwardName);
        } catch (Exception e) {
            _log.warn("cannot close uiautomator forwarding", e);
        }

        try {
            portForwarder.removeForwardByName(screenForwardName);
        } catch (Exception e) {
            _log.error("Failed to close uiautomator screen forwarding", e);
        }
    }

    /**
     * Click by location
     */
    public boolean click(int x, int y) {
        // Two modes. With click.useUiAutomatorClick set to true, the "i:"-tagged method form is
        // sent. Otherwise performClick gets x, y and three values from click.value. For example,
        // "2,3" becomes {"2","3","0.5"}, and a single value or a null setting keeps the defaults
        // {"1","1","0.5"}.
        _log.info("Automator click at x: " + x + ", y: " + y);
        String res;

        String useAutomatorClick = settings.get("click.useUiAutomatorClick");
        if (useAutomatorClick != null && useAutomatorClick.equalsIgnoreCase("true")) {
            res = sendCommand(true, "click", "i:" + String.valueOf(x), "i:" + String.valueOf(y));
        } else {
            String clickValue = settings.get("click.value");
            String values[] = new String[]{"1", "1", "0.5"};
            if (clickValue != null) {
                String valuesStr[] = clickValue.split(",");
                if (valuesStr != null && valuesStr.length >= 2) {
                    // Three or more comma-separated values are used as given, and only the first
                    // three are read below. Exactly two values keep the default third value.
                    values = valuesStr.length >= 3 ? valuesStr : new String[]{valuesStr[0], valuesStr[1], values[2]};
                } else {
                    _log.warn("cannot get click values, will use the default values.");
                }
            }
            res = sendCommand(false, "performClick", String.valueOf(x), String.valueOf(y), values[0], values[1], values[2]);
        }

        // Any reply other than "true" falls back to a 500 ms longClick. The method still returns
        // true whatever either command answered.
        if (!"true".equalsIgnoreCase(res)) {
            _log.error("Failed to perform click");
            longClick(x, y, 500);
        }
        return true;
    }

    public boolean doubleClick(int x, int y, long duration) {
        _log.info("Automator double click at x: " + x + ", y: " + y);
        // Unlike most commands here, success is an "OK" reply, in any case, not "true".
        String res = sendCommand(false, "doubleClick", String.valueOf(x), String.valueOf(y), String.valueOf(duration));
        if (!"OK".equalsIgnoreCase(res)) {
            _log.error("Failed to perform click");
            return false;
        }
        return true;
    }

    public boolean longClick(int x, int y, long duration) {
        // The match is exact and case-sensitive, so "TRUE" or a null reply counts as failure.
        return "true".equals(sendCommand(false, "longClick", String.valueOf(x), String.valueOf(y), String.valueOf(duration)));
    }

    public boolean touchDown(int x, int y) {
        return touchDownWait(x, y, true);
    }

    /**
     * Implement mouse down (pressed).
     */
    public boolean touchDownWait(int x, int y, boolean response) {
        // With response=false the command is only written, and the method reports true without
        // checking the agent. With response=true only an exact "true" reply succeeds.
        String result = sendCommandWithResponse(false, "touchDown", response, String.valueOf(x), String.valueOf(y));
        boolean res = true;
        if (response && !"true".equals(result)) {
            res = false;
        }
        return res;
    }

    public boolean touchUp(int x, int y) {
        return touchUpWait(x, y, true);
    }

    /**
     * Implement mouse up (released).
     */
    public boolean touchUpWait(int x, int y, boolean response) {
        // Same contract as touchDownWait: unchecked success when no response is requested.
        String result = sendCommandWithResponse(false, "touchUp", response, String.valueOf(x), String.valueOf(y));
        boolean res = true;
        if (response && !"true".equals(result)) {
            res = false;
        }
        return res;
    }

    public boolean touchMove(int x, int y) {
        return touchMoveWait(x, y, true);
    }

    /**
     * Implement mouse move
     */
    public boolean touchMoveWait(int x, int y, boolean response) {
        // Same contract as touchDownWait, for the move step of a drag.
        String result = sendCommandWithResponse(false, "touchMove", response, String.valueOf(x), String.valueOf(y));
        boolean res = true;
        if (response && !"true".equals(result)) {
            res = false;
        }
        return res;
    }

    public String getForegroundPackage() {
        // Returns the agent's reply as is, or null on a failed command.
        return sendCommand(false, "foregroundPackage");
    }

    public boolean swipe(int x1, int y1, int x2, int y2, long duration) {
        String res;
        // The method form tags each argument with "i:". The result is true only on an exact "true"
        // reply.
        res = sendCommand(true, "swipe", "i:" + String.valueOf(x1), "i:" + String.valueOf(y1),
                "i:" + String.valueOf(x2), "i:" + String.valueOf(y2), "i:" + String.valueOf(duration));
        return "true".equals(res);
    }

    public boolean swipeAlongPath(long duration, int x1, int y1, int x2, int y2, long delay, boolean isUTF, Dimension screenDimension) {
        _log.debug("Automator swipe from x: " + x1 + ", y: " + y1);

        // delay is halved into a step value with a floor of 5. For example, delay 300 gives 150,
        // and delay 1 gives 0, which becomes 5.
        long steps = delay / 2;
        if (steps <= 0) {
            steps = 5;
        }

        // Direct swipe mode uses the plain swipe command
        if (directSwipe) {
            // In direct mode the step value is passed as the swipe duration, and duration is not
            // used.
            return swipe(x1, y1, x2, y2, steps);
        }

        // A non-positive duration becomes 5, which gives zero identical start points in
        // buildSwipePoints because 5 / 10 = 0.
        duration = duration > 0 ? duration : 5;

        // steps is passed as buildSwipePoints' delay parameter, so it sets the number of middle
        // points (steps / 100, at least 1).
        return "true".equals(sendCommand(false, "swipe2", buildSwipePoints(x1, y1, x2, y2, duration, steps, isUTF, screenDimension)));
    }

    /**
     * Worked example: from (0,0) to (100,0) with duration 50 and delay 150 there are 5 identical
     * points and 1 middle point, so dx is 100 and the array holds 12 points. Indices 0–4 are p1.
     * Index 5 is (0,0), after which x is clamped to 100. Indices 6 and 7 are (100,0), and indices
     * 8–11 are (100,0).
     */
    private String buildSwipePoints(int x1, int y1, int x2, int y2, long duration, long delay, boolean isUTF, Dimension screenDimension) {
        final Point p1 = new Point(x1, y1);
        final int numIdenticalPoints = (int) (duration / 10); // one identical start point per 10 ms of duration
        final int numMiddlePoints = Math.max((int) (delay / 100), 1); // at least one middle point
        final double dx = (double)(x2-x1) / numMiddlePoints;
        final double dy = (double)(y2-y1) / numMiddlePoints;
        // Six extra slots: the middle loop fills up to length - 4, and the last four are the end
        // point.
        final Point points[] = new Point[numIdenticalPoints + numMiddlePoints + 6];

        int i = 0;
        double x = x1;
        double y = y1;

        for (; i < numIdenticalPoints; i++){
            // All identical entries share the single p1 object. The screen clamp below therefore
            // mutates it once per entry, with the same result each time.
            points[i] = p1;
        }
        final int lastCapturedPoint = points.length - 4;
        double minX = Math.min(x1, x2);
        double minY = Math.min(y1, y2);
        double maxX = Math.max(x1, x2);
        double maxY = Math.max(y1, y2);

        // Stepping stops one slot before lastCapturedPoint, so the final middle point repeats the
        // previous one. Clamping to the start–end box keeps rounding from overshooting the end
        // point.
        for (; i < lastCapturedPoint; i++){
            points[i] = new Point((int)x, (int)y);

            if (i < lastCapturedPoint - 1) {
                x = clamp(x + dx, minX, maxX);
                y = clamp(y + dy, minY, maxY);
            }
        }

        for (; i < points.length; i++){
            points[i] = new Point(x2, y2);
        }

        // Bounds are inclusive: a point at x = screen width stays at that width, and negative
        // coordinates become 0.
        for (Point p : points) {
            p.x = clamp(p.x, 0, screenDimension.width);
            p.y = clamp(p.y, 0, screenDimension.height);
        }


        Gson gson = new Gson();
        // Gson serializes each Point by its fields, giving a JSON array of objects with x and y.
        return gson.toJson(points);
    }

    /**
     * Generic over Comparable, so int and double arguments are autoboxed. The bounds are inclusive
     * and min is tested first.
     */
    private <T extends Comparable<T>> T clamp(T val, T min, T max) {
        if (val.compareTo(min) < 0) return min;
        else if (val.compareTo(max) > 0) return max;
        else return val;
    }

    private String sendCommand(final boolean isMethod, String commandName, String... params) {
        // Always waits for and parses the agent's reply.
        return sendCommandWithResponse(isMethod, commandName, true, params);
    }

    // Sends a JSON command over the automator socket; returns its result, or null when it failed
    @SneakyThrows
    private String sendCommandWithResponse(boolean isMethod, String commandName, boolean response, String... params) {
        long start = System.currentTimeMillis();
        JSONObject commandObject = new JSONObject();
        int nParams = 0;
        JSONArray arr = new JSONArray();
        // For example, isMethod=true, "click", "i:10", "i:20" builds command "method" with params
        // ["method:click","i:10","i:20"]. A named command puts its name in command and only its
        // arguments in params.
        commandObject.put("response", String.valueOf(response));
        if (isMethod) {
            commandObject.put("command", "method");
            arr.put(nParams++, "method:" + commandName);
        } else {
            commandObject.put("command", commandName);
        }

        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                // Only a leading "shell" is dropped. runAdbCommand("shell","ls") sends ["ls"],
                // while "shell" in any later position is kept.
                if (i != 0 || !"shell".equals(params[i])) {
                    arr.put(nParams++, params[i]);
                }
            }
        }

        commandObject.put("params", arr);

        String result;
        // Checked before locking, so calls made before start() or after a socket failure throw
        // instead of writing.
        if (socket == null || socket.isClosed()) {
            throw new RuntimeException("The ui automation socket is closed.");
        }

        // The lock keeps each write paired with its own reply line when several threads send
        // commands.
        socketLock.lock();
        try {
            String commandObjectString = commandObject.toString();
            socketWriter.write(commandObjectString + "\n");

            // Flushing is required because the agent reads one line per command and the writer
            // buffers.
            socketWriter.flush();

            if (!response) {
                return null;
            }
            // A null line means the agent closed the stream. This is reported as a null result,
            // not an exception.
            result = socketReader.readLine();
            if (result == null) {
                _log.error("UIAutomator reader failed");
                return null;
            }
            // The reply must be a JSON object with a string "result" and a boolean "status". A
            // missing field or malformed JSON falls into the generic catch and returns null.
            JSONObject jsonResult = new JSONObject(result);
            result = jsonResult.getString("result");
            if (!jsonResult.getBoolean("status")) {
                _log.error("Operation failed: " + result);
                return null;
            }
            return result;
        } catch (IOException e) {
            // Only I/O errors tear down the session and clear init, so the next start() launches
            // again. The exception is rethrown to the caller.
            _log.error("automator failed - socket failed ", e);
            closeConnections();
            init = false;
            throw e;
        } catch (Exception e) {
            _log.debug("UIAutomator reader failed ", e);
            return null;
        } finally {
            socketLock.unlock();
        }
    }

    public Rectangle identifyElement(String type, String identifier, int index, boolean isClick, boolean sendText, String text) {
        String[] res = null;
        String funcName = "identify";
        String encryptedText = null;
        // isClick takes precedence over sendText. Without sendText, encryptedText stays null and
        // String.valueOf sends it as the text "null".
        if (isClick) {
            funcName = "identify_click";
        } else if (sendText) {
            funcName = "identify_sendtext";
            encryptedText = EncryptUtils.toHex3(text);
        }
        String result;
        result = sendCommand(false, funcName, type, identifier, Integer.toString(index), String.valueOf(encryptedText));
        // The agent reports lookup failures in the result text, not through status, so these
        // prefixes are turned into exceptions here.
        if (result.startsWith("error:") || result.contains("object not exists")) {
            throw new RuntimeException(result);
        }
        // The reply is "x,y,width,height"; for example, "10,20,100,40" gives Rectangle(10, 20,
        // 100, 40).
        res = result.split("\\,");

        return new Rectangle(
                Integer.parseInt(res[0]),
                Integer.parseInt(res[1]),
                Integer.parseInt(res[2]),
                Integer.parseInt(res[3])
        );
    }

    public boolean typeText(String text) {
        // Refuses text containing any character above U+007F. An empty string passes the check and
        // is sent.
        if (!isAscii(text)) {
            this._log.warn("Sending non-ASCII letters to android device is not supported");
            return false;
        }

        String res = sendCommand(false, "injectText", text);
        return "true".equals(res);
    }

    public static boolean isAscii(String str) {
        // matchesAllOf is true for an empty string, as CharMatcher defines it.
        CharMatcher asciiMatcher = CharMatcher.ascii();
        return asciiMatcher.matchesAllOf(str);
    }

    public boolean sendKeyEvent(KeyPress key, boolean sendUp, int repeat) {
        long time = System.currentTimeMillis();
        // The product-wide setting disable.fast.keyboard switches every text key to the
        // pressKeyCode path.
        boolean disableFast = StringHelper.valueOrDefault(ProductSettings.getInstance().getSetting("disable.fast.keyboard"), "false").equals("true");
        try {
            if (key.hasText && !disableFast) {
                // The fast path always waits for a reply, and it is the only path that passes the
                // repeat count.
                String res = sendCommand(false, "pressKeyNew", Integer.toString(key.keyCode), Integer.toString(key.modifiers), Integer.toString(repeat));
                return "true".equals(res);
            } else {
                // sendUp doubles as the response flag. When it is false, no reply is read, the
                // result is null and the method returns false even if the key was sent.
                String res = sendCommandWithResponse(false, "pressKeyCode", sendUp, Integer.toString(key.keyCode), Integer.toString(key.modifiers));
                return "true".equals(res);
            }
        } finally {
            _log.debug("Operation time: " + (System.currentTimeMillis() - time));
        }
    }


    /**
     * At least one attempt is made. After each failure, elapsed time is compared with the timeout
     * and the loop sleeps 200 ms, so a 1000 ms timeout allows roughly five or six attempts.
     */
    private boolean sendKeyWithRetry(AndroidButton key, long TIMEOUT_SEND_KEY) {
        long startTime = System.currentTimeMillis();
        _log.debug("Key = " + key.name());

        while (!sendKey(key)) {
            _log.error("fail to send key, will retry soon");
            long curr = (System.currentTimeMillis() - startTime);
            if (curr > TIMEOUT_SEND_KEY) {
                _log.error("send key timeout");
                return false;
            }
            ThreadWaits.sleep(200);
        }
        return true;
    }

    public boolean unlockDevice() {
        var res = false;
        try {
            // Only an exact "true" reply counts. A closed-socket exception is logged and reported
            // as false.
            res = "true".equals(sendCommand(false, "unlock"));
        } catch (Exception e) {
            _log.error("Failed to unlock device");
        }
        return res;
    }

    /**
     * Each supported button maps to one method-form command. An unsupported key throws inside the
     * try, so it comes back as false with a warning, like any send failure.
     */
    public boolean sendKey(AndroidButton key) {
        try {
            switch (key) {
                case BACK:
                    return "true".equals(sendCommand(true, "pressBack"));
                case WAKE:
                    return "true".equals(sendCommand(true, "wakeUp"));
                case ENTER:
                    return "true".equals(sendCommand(true, "pressEnter"));
                case MENU:
                    return "true".equals(sendCommand(true, "pressMenu"));
                case HOME:
                    return "true".equals(sendCommand(true, "pressHome"));
                case DEL:
                    return "true".equals(sendCommand(true, "pressDelete"));
                case DOWN:
                    return "true".equals(sendCommand(true, "pressDPadDown"));
                case LEFT:
                    return "true".equals(sendCommand(true, "pressDPadLeft"));
                case UP:
                    return "true".equals(sendCommand(true, "pressDPadUp"));
                case RIGHT:
                    return "true".equals(sendCommand(true, "pressDPadRight"));
                case RECENT_APPS:
                    return "true".equals(sendCommand(true, "pressRecentApps"));
                case NOTIFICATION:
                    return "true".equals(sendCommand(true, "openNotification"));
                case SETTINGS:
                    return "true".equals(sendCommand(true, "openQuickSettings"));
                case SEARCH:
                    return "true".equals(sendCommand(true, "pressSearch"));
                default:
                    throw new RuntimeException("Unsupported key: " + key);
            }
        } catch (Exception e) {
            _log.warn("Problem sending key", e);
            return false;
        }
    }

    public void waitForIdle() {
        try {
            // The reply is read but discarded, and failures are ignored, so this only paces
            // callers.
            sendCommand(true, "waitForIdle");
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * type is forwarded as the gesture direction flag of sendTwoPointerGesture.
     */
    public void performZoom(boolean type, boolean isHorizontal, int x, int y, int delta) {
        if (isHorizontal) {
            performHorizontalZoom(type, x, y, delta);
        } else {
            performVerticalZoom(type, x, y, delta);
        }
    }

    private void performVerticalZoom(boolean type, int x, int y, int delta) {
        // For example, (500,800) with delta 100 gives (500,700), (500,800) and (500,900).
        Point topPoint = new Point(x, y - delta);
        Point centralPoint = new Point(x, y);
        Point bottomPoint = new Point(x, y + delta);
        sendTwoPointerGesture(type, topPoint, centralPoint, bottomPoint);
    }

    private void performHorizontalZoom(boolean type, int x, int y, int delta) {
        Point leftPoint = new Point(x - delta, y);
        Point centralPoint = new Point(x, y);
        Point rightPoint = new Point(x + delta, y);
        sendTwoPointerGesture(type, leftPoint, centralPoint, rightPoint);
    }

    private void sendTwoPointerGesture(boolean isZoomGesture, Point p1, Point p2, Point p3) {
        // Both variants use a fixed "10" as the final argument.
        String dly = "10";
        if (isZoomGesture) {
            // The gesture is sent without waiting for a reply. With the flag true, the two
            // pointers start at the outer points and both end at the centre; with it false, they
            // start at the centre and end at the outer points.
            sendCommandWithResponse(false, "performTwoPointerGesture", false, String.valueOf(p1.x), String.valueOf(p1.y), String.valueOf(p3.x), String.valueOf(p3.y),
                    String.valueOf((p2.x)), String.valueOf((p2.y)), String.valueOf((p2.x)), String.valueOf((p2.y)), dly);
        } else {
            sendCommandWithResponse(false, "performTwoPointerGesture", false, String.valueOf((p2.x)), String.valueOf((p2.y)), String.valueOf((p2.x)), String.valueOf((p2.y)),
                    String.valueOf(p1.x), String.valueOf(p1.y), String.valueOf(p3.x), String.valueOf(p3.y), dly);
        }
    }

    public String runAdbCommand(String... params) {
        // A leading "shell" argument is stripped by sendCommandWithResponse before sending.
        return sendCommand(false, "runADBCommand", params);
    }

    public void typeText(String text, int duration, boolean sendUp) {
        // Tokens are matched on a lower-cased copy, so "{ENTER}" and "{enter}" are equivalent.
        // Single characters are still taken from the original text.
        String textLoCase = text.toLowerCase();

        for (int i = 0; i < text.length(); i++) {
            if (textLoCase.startsWith("{esc}", i)) {
                // Each token branch advances i by the token length minus one because the for loop
                // adds the last one; "{esc}" has 5 characters, so i moves by 4.
                i += 5 - 1;
                sendKeyWithRetry(AndroidButton.BACK, 1000);
            } else if (textLoCase.startsWith("{wake}", i)) {
                i += 6 - 1;
                sendKey(AndroidButton.WAKE);
            } else if (textLoCase.startsWith("{pinchin}", i)) {
                // no action
            } else if (textLoCase.startsWith("{enter}", i)) {
                i += 7 - 1;
                sendKeyWithRetry(AndroidButton.ENTER, 1000);
            } else if (textLoCase.startsWith("{f2}", i)) {
                i += 4 - 1;
                sendKeyWithRetry(AndroidButton.MENU, 1000);
            } else if (textLoCase.startsWith("{menu}", i)) {
                i += 6 - 1;
                sendKeyWithRetry(AndroidButton.MENU, 1000);
            } else if (textLoCase.startsWith("{script:", i) && textLoCase.endsWith("}")) {
                // The script text is cut from the start of text. "{script:foo,a,b}" sends command
                // foo with params ["a","b"], then returns, so nothing after it is processed.
                String script = text.substring(8, text.length() - 1);
                String[] parts = script.split(",");
                String[] params = new String[parts.length - 1];
                System.arraycopy(parts, 1, params, 0, params.length);
                try {
                    String result = sendCommand(false, parts[0], params);
                    _log.info("result: " + result);
                    return;
                } catch (Exception e) {
                    _log.error("Unable to execute: " + text, e);
                    return;
                }
            } else if (textLoCase.startsWith("{recent_apps}", i)) {
                i += 13 - 1;
                sendKeyWithRetry(AndroidButton.RECENT_APPS, 1000);
            } else if (textLoCase.startsWith("{home}", i)) {
                i += 6 - 1;
                // Home waits for idle before and after the key. On failure it pauses 500 ms so the
                // UI can settle.
                waitForIdle();
                boolean keyReturn = sendKeyWithRetry(AndroidButton.HOME, 1000);
                if (!keyReturn) {
                    _log.error("");
                    ThreadWaits.sleep(500);
                }
                waitForIdle();
            } else if (textLoCase.startsWith("{left}", i)) {
                i += 6 - 1;
                sendKeyWithRetry(AndroidButton.LEFT, 1000);
            } else if (textLoCase.startsWith("{search}", i)) {
                i += 8 - 1;
                sendKeyWithRetry(AndroidButton.SEARCH, 1000);
            } else if (textLoCase.startsWith("{right}", i)) {
                i += 7 - 1;
                sendKeyWithRetry(AndroidButton.RIGHT, 1000);
            } else if (textLoCase.startsWith("{up}", i)) {
                i += 4 - 1;
                sendKeyWithRetry(AndroidButton.UP, 1000);
            } else if (textLoCase.startsWith("{down}", i)) {
                i += 6 - 1;
                sendKeyWithRetry(AndroidButton.DOWN, 1000);
            } else if (textLoCase.startsWith("{bksp}", i)) {
                i += 6 - 1;
                sendKeyWithRetry(AndroidButton.DEL, 1000);
            } else if (textLoCase.startsWith("{volume_up}", i)) {
                i += 11 - 1;
                try {
                    sendKeyEvent(KeyPress.parse("{volume_up}"), sendUp, 1);
                } catch (Exception e) {
                    _log.error("Failed to send " + text, e);
                }
            } else if (textLoCase.startsWith("{volume_down}", i)) {
                i += 13 - 1;
                try {
                    sendKeyEvent(KeyPress.parse("{volume_down}"), sendUp, 1);
                } catch (Exception e) {
                    _log.error("Failed to send " + text, e);
                }
            } else if (textLoCase.startsWith("\b", i)) {
                try {
                    // A run of backspaces is sent as one key event with a repeat count. "\b\b\b"
                    // gives count 3 and advances i by 2.
                    int count = countRepeatedChars(text, i);
                    i += count - 1;
                    sendKeyEvent(KeyPress.parse("\b"), sendUp, count);
                } catch (Exception e) {
                    _log.error("Failed to send " + text, e);
                }
            } else if (textLoCase.startsWith("{paste}", i)) {
                i += 8 - 1;
                try {
                    sendKeyEvent(KeyPress.parse("{paste}"), sendUp, 1);
                } catch (Exception e) {
                    _log.error("Failed to send " + text, e);
                }
                // Paste ends processing of the whole string once sent. The same applies to
                // {switch} below.
                return;
            } else if (textLoCase.startsWith("{switch}", i)) {
                i += 9 - 1;
                try {
                    sendKeyEvent(KeyPress.parse("{switch}"), sendUp, 1);
                } catch (Exception e) {
                    _log.error("Failed to send " + text, e);
                }
                return;
            } else if (textLoCase.startsWith("{notification}", i)) {
                i += (14 - 1);
                sendKeyWithRetry(AndroidButton.NOTIFICATION, 1000);
            } else if (textLoCase.startsWith("{settings}", i)) {
                i += (10 - 1);
                sendKeyWithRetry(AndroidButton.SETTINGS, 1000);
            } else {
                try {
                    // Any character without a token is parsed as a single key and sent once. Parse
                    // or send failures are logged and the loop goes on to the next character.
                    boolean keyReturn = sendKeyEvent(
                            KeyPress.parse(text.substring(i, i + 1)), sendUp, 1);
                    _log.debug("KEY return " + keyReturn);
                } catch (Exception e) {
                    _log.error("Failed to send " + text, e);
                }
            }
        }

    }

    // Counts how many times the character at index repeats consecutively
    private int countRepeatedChars(String text, int index) {
        // For example, "aaab" at index 0 gives 3. At the last index the loop does not run, giving
        // 1.
        int innerIndex = index;
        int repeatCount = 1;
        while (innerIndex < text.length() - 1 && text.charAt(innerIndex) == text.charAt(innerIndex + 1)) {
            innerIndex++;
            repeatCount++;
        }
        return repeatCount;
    }

    public void addBlock(BlockInstractions block) {
        Gson gson = new Gson();
        if (block == null) {
            // A null block is sent as an empty string parameter.
            sendCommand(false, "appBlock", "");
        } else {
            String instBlockToDevice = gson.toJson(block);
            _log.debug("instBlockToDevice = " + instBlockToDevice);
            sendCommand(false, "appBlock", instBlockToDevice);
        }
    }

    public void setBatteryTracing(boolean enabled) {
        String oldValue = tracedTags.get();
        // updateAndGet makes the change atomic. Enabling twice leaves "BATTERY," once, and
        // disabling removes every occurrence.
        String newValue = tracedTags.updateAndGet((String tags) ->  {
            if(enabled) {
               return tags.contains("BATTERY,") ? tags : tags + "BATTERY,";
            } else {
                return StringUtils.remove(tags,"BATTERY,");
            }
        });
        // Tags are resent only when the value changed; for example, "" to "BATTERY," sends, while
        // enabling again does not.
        if(!newValue.contentEquals(oldValue)) {
            sendCommand(false, "setTracedLogTags", newValue);
        }
        // The monitor is started on every call, including when tracing is being disabled.
        sendCommand(false, "startBatteryMonitor");
    }

    public void stopBatteryMonitor () {
        sendCommand(false, "stopBatteryMonitor");
    }

    public String getDeviceTime() {
        try {
            // Returns null either when the command failed or when sending threw.
            return sendCommand(false, "getDeviceTime");
        } catch (Exception e) {
            _log.error("Failed to get device time", e);
        }
        return null;
    }

    public OperationResult sendTextOperation(String instName, int x, int y, int w, int h, String text) {
        // The text is passed through EncryptUtils.toHex3 before sending, as identifyElement does
        // for typed text.
        String hexText = EncryptUtils.toHex3(text);
        String res = sendCommand(false, "operate", "SEND_TEXT", instName, String.valueOf(x), String.valueOf(y), String.valueOf(w), String.valueOf(h), hexText);
        // An error from the device is recognised by a missing reply or the "ERROR:" prefix on it.
        boolean err = res == null || res.startsWith("ERROR:");
        return new OperationResult(res, err);
    }

    public OperationResult swipeTextOperation(String instName, int x, int y, int w, int h, String direction) {
        // The direction goes through the same toHex3 conversion, and the result uses the same
        // error test as sendTextOperation.
        String res = sendCommand(false, "operate", "SWIPE_TEXT", instName, String.valueOf(x), String.valueOf(y), String.valueOf(w), String.valueOf(h), EncryptUtils.toHex3(direction));
        boolean err = res == null || res.startsWith("ERROR:");
        return new OperationResult(res, err);
    }

    public Socket getScreenSocket() {
        // The screen stream uses the base port itself, forwarded under screenForwardName, which
        // closeConnections removes.
        return openForwardedSocket(port, screenForwardName);
    }

    private Socket openForwardedSocket(int port, String cmdName) {
        InetSocketAddress isa = null;

        try {
            // -1 is passed as the local port, as in launchAutomator. Failures are logged and
            // rethrown to the caller.
            isa = portForwarder.openForward(-1, port, cmdName);
        } catch (InternalException e) {
            _log.error("Failed to get automator socket", e);
            throw e;
        }

        _log.debug("create port forward to automator: " + isa);
        return portForwarder.openSocket(isa, 0);
    }

    private void initSession() {
        // Each start gets a fresh UUID that is passed to the launcher and the sync task.
        this.id = UUID.randomUUID().toString();
        // Only the base port is requested. launchAutomator uses the next two ports after it.
        this.port = AndroidDeviceUtils.waitForFreePort(adbShell, true);

    }

    public void setQuality(int i) {
        // The reply is read but not checked.
        sendCommand(false, "screenQuality", String.valueOf(i));
    }

    public void setWindowSize(int i) {
        // The reply is read but not checked.
        sendCommand(false, "windowSize", String.valueOf(i));
    }

    public void setScreenDeltaDelay(int i) {
        // The reply is read but not checked.
        sendCommand(false, "screenDeltaDelay", String.valueOf(i));
    }

    public void setDirectSwipe(boolean directSwipe) {
        // Takes effect on the next swipeAlongPath call and sends nothing to the device.
        this.directSwipe = directSwipe;
    }

}
