/*
 * Drives a device's automation session by sending UIAutomation JavaScript over a length-prefixed
 * socket and matching each reply to a command id. createAutomation hands out one automation per
 * device serial from a shared cache. It reuses a live one, and otherwise builds the variant that
 * fits the OS version and the local, remote or simulator connection. Commands pass through
 * executeCommand, which serializes them with commandLock and may try twice, then through
 * sendCommandAndWait, which runs the call on a task executor and waits for a JSON reply or a
 * matching result stored by storeResult. Gesture and picker methods build script strings and run
 * them through runScript, while subclasses supply reset, close and reconnect.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceInfoProvider;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.xcautomation.IosAutomationBase;
import com.torlelin.device.ios.xcautomation.IosDevice;
import com.torlelin.device.ios.xcautomation.XcAutomationRunner;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.image.agent.appiphone.MayflyInstaller;
import com.torlelin.image.agent.appiphone.uinative.UsbHttpClient;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.logging.assertions.Assertions;
import com.torlelin.utils.ThreadWaits;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.io.ByteStreams;
import com.google.common.io.LittleEndianDataOutputStream;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

public abstract class IosUiAutomation extends IosAutomationBase implements Closeable {
    /**
     * Shared by all instances and keyed by device serial number. createAutomation reads and
     * replaces entries only while holding instanceLock.
     */
    private static Map<String, IosDevice> cache = new ConcurrentHashMap<>();
    /**
     * In milliseconds. It is the socket read timeout, the default command timeout, and extra slack
     * added to every wait in sendCommandAndWait. pingDevice may raise it, up to 30000.
     */
    protected int socketTimeout = 20000;

    protected com.torlelin.image.agent.iphone.iosbridge.IosDevice usbmuxClient;
    protected DeviceInfo deviceInfo;
    protected InstrumentsOutputListener outputListener;
    protected boolean closed = false;
    /**
     * Starts at 1, so the first command id is 2. The current value names the only command whose
     * result storeResult accepts, and incrementing it ends the wait of any command still pending.
     */
    protected AtomicInteger commandCounter = new AtomicInteger(1);
    /**
     * Written by storeResult and cleared by sendCommandAndWait. Null means the current command has
     * not yet produced a result of the :id: form.
     */
    protected String lastResult = null;
    protected String version = null;
    /**
     * Fair lock that lets only one executeCommand attempt talk to the device at a time, in arrival
     * order.
     */
    protected Lock commandLock = new ReentrantLock(true);

    /**
     * Null until openConnection succeeds. readFrameLength, readResponse and writeCommand do
     * nothing useful while it is null or closed.
     */
    protected Socket socket = null;

    /**
     * Replaced by the frontmost app found in refreshSpringboardBundle. Any value other than the
     * system springboard id is launched again at the end of a full session start.
     */
    protected String springboardBundle = "com.apple.springboard";

    public IosUiAutomation(DeviceInfo deviceInfo, com.torlelin.image.agent.iphone.iosbridge.IosDevice usbmuxClient) {
        super(deviceInfo.getSerialNumber(), deviceInfo.getModel());
        this.outputListener = new InstrumentsOutputListener(this);
        this.deviceInfo = deviceInfo;
        this.usbmuxClient = usbmuxClient;
    }

    /**
     * Fair lock that serializes createAutomation, so two callers for the same serial cannot both
     * miss the cache and build two sessions.
     */
    protected static ReentrantLock instanceLock = new ReentrantLock(true);
    public static IosDevice createAutomation(DeviceInfo deviceInfo, com.torlelin.image.agent.iphone.iosbridge.IosDevice usbmuxClient, boolean fullInit) {
        instanceLock.lock();
        try {
            String serialNumber = deviceInfo.getSerialNumber();
            IosDevice iosDev = cache.get(serialNumber);
            IosUiAutomation automation = null;
            // A cached object of another type is reused only while alive, and is otherwise closed
            // before a replacement is built. A null entry takes the else branch and leaves
            // automation null.
            if (iosDev != null && !(iosDev instanceof IosUiAutomation)) {
                _log.trace("Found existing iOS UiAutomation - ID:" + System.identityHashCode(iosDev));
                if (iosDev.isAlive()) {
                    _log.trace("UiAutomation alive - will be reused");
                    return iosDev;
                }
                _log.trace("Existing UiAutomation not alive - will be closed");
                iosDev.close();
            } else {
                automation = (IosUiAutomation) iosDev;
            }
            // A cached IosUiAutomation is kept only if it is open and its class fits the
            // connection: LocalUiAutomation for local devices, IosInstrumentsConnection for remote
            // ones. A mismatch is closed and rebuilt below. A match is first reconnected when its
            // listener has closed or it is no longer alive.
            if (automation != null && !automation.closed) {
                if ((deviceInfo.isRemote() && automation instanceof LocalUiAutomation) ||
                        (!deviceInfo.isRemote() && automation instanceof IosInstrumentsConnection)) {
                    _log.warn("Closing connection to UIAutomation because it does not match device connection type (remote/local)");
                    automation.close();
                } else {
                    if (automation.outputListener.isClosed() || !automation.isAlive()) {
                        automation.reconnect(fullInit);
                    }
                    return automation;
                }
            }
            // Reaching here means no reusable automation exists, so the OS version is looked up
            // and stored on deviceInfo before the implementation is chosen.
            Device openSTFDevice = DeviceManager.getInstance().getDeviceBySerial(deviceInfo.getSerialNumber());
            DeviceGenericInfo deviceGenericInfo = DeviceInfoProvider.getInstance().getGenericInfo(openSTFDevice);
            String model = deviceGenericInfo.getModel();
            deviceGenericInfo.getiosDeviceType();
            String version = deviceGenericInfo.getVersion();
            deviceInfo.setVersion(version);

            IosDevice result;
            // At 9.0 and above, an emulator gets the simulator class and a local device gets a
            // runner bound to its usbmux device id. A remote device gets a class chosen by its
            // agent's version.
            if (IosVersions.versionNumber(version) >= 9.0) {
                // iOS9 devices

                if (deviceInfo.isEmulator()) {

                    _log.info("creating simulator ios XCAutomation");
                    result = new SimulatorXcAutomation(deviceInfo);
                    _log.trace("New simulator UiAutomation was created - ID: " + System.identityHashCode(result));

                } else if (!deviceInfo.isRemote()) {

                    _log.info("creating local ios XCAutomation");
                    result = new XcAutomationRunner(deviceInfo, usbmuxClient.getDeviceId());

                } else {

                    // The agent connection is opened on demand. If it still cannot be found, conn
                    // stays null and RemoteIosXcAutomation is used; an agent reporting at least
                    // 10.9 gets IosDeviceAgent instead.
                    AgentConnection conn = AgentRegistry.getInstance().agentFor(deviceInfo.getRemoteAgent());
                    if (conn == null) {
                        AgentRegistry.getInstance().connectAgent(deviceInfo.getRemoteAgent(), deviceInfo.isAgentSecured());
                        conn = AgentRegistry.getInstance().agentFor(deviceInfo.getRemoteAgent());
                    }
                    if (conn != null && conn.isVersionAtLeast(10, 9)) {
                        _log.info("creating RemoteIosXcAutomationProxy");
                        result = new IosDeviceAgent(deviceInfo);
                    } else {
                        _log.info("creating remote ios XCAutomation");
                        result = new RemoteIosXcAutomation(deviceInfo);
                    }

                }

            } else {
                // iOS8 and below devices

                IosUiAutomation localUiAutomation;
                if (!deviceInfo.isRemote()) {
                    _log.info("creating local ios UiAutomation");
                    result = localUiAutomation = new LocalUiAutomation(deviceInfo, usbmuxClient, fullInit, deviceGenericInfo);
                } else {
                    _log.info("creating remote ios UiAutomation");
                    result = localUiAutomation = new IosInstrumentsConnection(deviceInfo, usbmuxClient, deviceGenericInfo);
                }

                // Model strings are compared lowercased, so "iPhone 6" and a model starting
                // "iphone7,2" both select quality 1. The plus models select quality 2, but only
                // when the new session is already alive.
                if (model != null &&
                        (model.toLowerCase().equals("iphone 6") || model.toLowerCase().equals("iphone 6s") || model.toLowerCase().startsWith("iphone7,2") || model.toLowerCase().startsWith("iphone8,1"))) {
                    _log.info("iphone 6 mode was set to IPHONE_6");
                    localUiAutomation.setSavedQuality(1);
                }
                if (localUiAutomation.isAlive() && model != null &&
                        (model.toLowerCase().equals("iphone 6+") || model.toLowerCase().equals("iphone 6s+") || model.toLowerCase().startsWith("iphone7,1") || model.toLowerCase().startsWith("iphone8,2"))) {
                    _log.info("iphone 6 mode was set to IPHONE_6_PLUS");
                    localUiAutomation.setSavedQuality(2);
                }
            }

            // The new object replaces any entry for this serial, including one closed above.
            cache.put(deviceInfo.getSerialNumber(), result);
            return result;
        } finally {
            instanceLock.unlock();
        }
    }


    /**
     * Opens the bridge socket on the INSTRUMENTATION2 port and applies socketTimeout as its read
     * timeout. Failure is only logged, so the socket may remain null, and later reads and writes
     * then do nothing.
     */
    protected void openConnection() {
        try {
            socket = usbmuxClient.openBridgeSocket(Port.INSTRUMENTATION2, true);
            socket.setSoTimeout(socketTimeout);
            _log.info("created Paltiel connection");
        } catch (Exception e) {
            _log.warn("Could not create permanent connection to Paltiel on " + deviceId, e);
        }
    }

    /**
     * Loops because a single read may return fewer than four bytes, then decodes them
     * little-endian: bytes 05 00 00 00 give 5. A stream that ends early raises EOFException, and
     * with no open socket the result is -1.
     */
    protected int readFrameLength() throws IOException {
        if (socket != null && !socket.isClosed()) {
            byte[] frameLengthBytes = new byte[4];
            int currentLength = 0;

            while (currentLength < 4) {
                int result = socket.getInputStream().read(frameLengthBytes, currentLength, (4 - currentLength));
                if (result < 0) {
                    throw new EOFException("Connection closed while reading frame length");
                }
                currentLength += result;
            }

            return ByteBuffer.wrap(frameLengthBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        return -1;
    }

    /**
     * Reads the length prefix, then exactly that many bytes under the given read timeout, and
     * restores the socket's previous timeout afterwards. Bytes are decoded with the platform
     * default charset. Returns an empty string when no socket is open; I/O errors propagate
     * unchecked through SneakyThrows.
     */
    @SneakyThrows
    protected String readResponse(int timeout) {
        if (socket != null && !socket.isClosed()) {
            // read the frame length
            final int frameLength = readFrameLength();
            if (frameLength < 0) {
                throw new IOException("Invalid frame length: " + frameLength);
            }
            final String[] response = new String[1];

            // read response out
            int soTimeout = socket.getSoTimeout();
            socket.setSoTimeout(timeout);

            // limit stops at the frame boundary so the next frame's prefix stays in the stream. A
            // shorter array means the peer closed mid-frame.
            final byte[] content = ByteStreams.toByteArray(ByteStreams.limit(socket.getInputStream(), frameLength));
            if (content.length != frameLength) {
                throw new EOFException("Connection closed after " + content.length + " of " + frameLength + " bytes");
            }
            response[0] = new String(content);
            socket.setSoTimeout(soTimeout);

            return response[0];
        }
        return "";
    }

    /**
     * Frames the command as a four-byte little-endian length followed by its bytes in the default
     * charset, so "abc" goes out as 03 00 00 00 61 62 63. Building both in one buffer sends them
     * in a single write. Nothing is sent without an open socket.
     */
    @SneakyThrows
    protected void writeCommand(String command) {
        if (socket != null && !socket.isClosed()) {
            byte[] buffer = command.getBytes();

            ByteArrayOutputStream bos = new ByteArrayOutputStream(buffer.length + 4);
            DataOutput dos = new LittleEndianDataOutputStream(bos);

            dos.writeInt(buffer.length);
            dos.write(buffer);

            socket.getOutputStream().write(bos.toByteArray());
        }
    }

    /**
     * Polls every 100 ms for up to 30 seconds until the output listener is alive. If it never is,
     * the method returns without marking the session alive or calling onSessionReady. The same
     * deadline also bounds waitForSpringboard.
     */
    protected void startSession(boolean fullInit, boolean isInstrumentedApp) {
        long maxTime = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < maxTime) {
            if (outputListener.isAlive()) {
                setAlive(true);
                ThreadWaits.sleep(100);

                // Full init runs these steps in order: find the frontmost app (version 8 and above
                // only, older versions never relaunch it), reinstall or reset, wait for the
                // springboard, set up the script stub, then relaunch the app found earlier.
                if (fullInit) {
                    if (IosVersions.versionNumber(this.version) >= 8) {
                        refreshSpringboardBundle();
                    } else {
                        isInstrumentedApp = false;
                    }

                    if (AppConfiguration.getInstance().getBoolean(ProjectProperty.IOS_FORCE_MAY_FLY_ON_INIT)) {
                        reinstallMayfly();
                        ThreadWaits.sleep(2000);
                    } else {
                        resetDevice();
                    }

                    waitForSpringboard(maxTime);

                    // A failing stub setup is logged and does not stop the session from starting.
                    try {
                        runScript("initSpringBoardStub();");
                    } catch (Exception e) {
                        _log.warn("Failed to init Spring Board Stub", e);
                    }

                    if (isInstrumentedApp) {
                        launchStartupApp();
                    }
                }

                // Reached only once the listener is alive, with or without full init.
                onSessionReady();
                return;
            }
            ThreadWaits.sleep(100);
        }
    }

    /**
     * Does nothing unless refreshSpringboardBundle found an app other than the springboard. Remote
     * devices launch it through IosDeviceUtils and local ones through the device manager, whose
     * boolean result is only logged.
     */
    private void launchStartupApp() {
        if (springboardBundle != null && !springboardBundle.isEmpty() && !"com.apple.springboard".equals(springboardBundle)) {
            if (deviceInfo.isRemote()) {
                IosDeviceUtils.launchApplication(deviceInfo, springboardBundle);
            } else {
                if (IosDeviceManager.forDevice(deviceInfo.getSerialNumber()).launchApplication(springboardBundle))
                    _log.info("Started application " + springboardBundle + " on " + deviceInfo);
                else
                    _log.info("Could not start application " + springboardBundle + " on " + deviceInfo);
            }
        }
    }

    /**
     * Local devices ask the device manager. Remote ones ask the agent's management service, and
     * any failure there is logged and keeps the previous bundle id.
     */
    private void refreshSpringboardBundle() {
        if (!deviceInfo.isRemote()) {
            springboardBundle = IosDeviceManager.forDevice(deviceId).getFrontMostApp();
        } else {
            IosDevicesService service = null;
            try {
                String agentName = deviceInfo.getRemoteAgent();
                // The agent name must be host:port, so "agent:8080" gives host "agent" and port
                // 8080. A name without a colon throws, and the exception is caught below.
                String[] nameParts = agentName.split(":");
                int port = Integer.parseInt(nameParts[1]);

                service = AgentManagementClientFactory.createIosService(nameParts[0], port, 120000, deviceInfo.isAgentSecured());
                springboardBundle = service.getLastFrontMostApp(deviceInfo.getSerialNumber());
            } catch (Exception e) {
                _log.warn("Failure. Could not get last frontmost app from " + deviceInfo, e);
            } finally {
                if (service != null) {
                    // Closing in finally releases the client whether or not the query succeeded.
                    AgentManagementClientFactory.closeClient(service);
                }
            }
        }
    }

    /**
     * Hook run once a session is ready. Here it only calls startMonitor, which does nothing in
     * this class, so subclasses can override either.
     */
    protected void onSessionReady() {
        startMonitor();
    }

    protected void startMonitor() {
    }

    /**
     * Runs through executeCommand with the default timeout, so it returns null when the session is
     * not alive.
     */
    public String getFrontMostApp() {
        return executeCommand("getFrontMostApp().bundleID();", socketTimeout);
    }

    /**
     * Polls every 200 ms until the frontmost app is the springboard or the deadline passes. A
     * failing poll is logged and polling continues. On timeout it calls reinstallMayfly and pauses
     * for one second.
     */
    private void waitForSpringboard(long maxTime) {
        while (System.currentTimeMillis() < maxTime) {
            String name = null;
            try {
                name = getFrontMostApp();
            } catch (Throwable e) {
                _log.warn("Cannot execute wait for Springboard script", e);
            }
            if (name != null && name.equals("com.apple.springboard"))
                return;
            ThreadWaits.sleep(200);
        }
        reinstallMayfly();
        ThreadWaits.sleep(1000);
    }

    protected void reinstallMayfly() {
        MayflyInstaller.installAndLaunch(deviceId);
    }

    /**
     * Checked under the state read lock. The base flag must be set and the output listener must
     * still be open.
     */
    @Override
    public boolean isAlive() {
        stateLock.readLock().lock();
        try {
            return super.isAlive() && !this.outputListener.isClosed();
        } finally {
            stateLock.readLock().unlock();
        }
    }

    @Override
    abstract public void resetDevice();

    @Override
    abstract public void close();

    /**
     * Sends with command id -1, so sendCommandAndWait returns the raw reply instead of waiting for
     * a matching result. Any failure or timeout counts as the port being unavailable.
     */
    @Override
    public boolean checkPortOnDevice(int port) {
        try {
            String result = sendCommandAndWait(5000, "check-port", String.valueOf(port), -1);
            return result.contains("ok");
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return false;
        }
    }

    /**
     * Posts an empty body to the local_ip path and decodes the reply bytes with the default
     * charset. Returns null when the device sent no body.
     */
    @Override
    public String getServerVersion() {
        byte[] response = requestDevice("local_ip", "");
        return response == null ? null : new String(response);
    }

    /**
     * Appends a missing semicolon, so "x()" becomes "x();". Returns null at once when the session
     * is not alive. Makes up to two attempts, each holding commandLock and using a fresh command
     * id.
     */
    @Override
    protected String executeCommand(String command, long timeout) {
        final String ERROR_PREFIX = "ERROR: ";
        final String RESULT_PREFIX = "RESULT: ";

        if (command != null && !command.endsWith(";")) {
            command += ";";
        }

        if (!isAlive()) {
            _log.warn("UIAutomation command will be ignored - no connection to instruments.");
            return null;
        }

        String result = null;
        cmdloop:
        for (int ii = 1; ii <= 2; ii++) {
            try {
                commandLock.lock();
                int commandId = commandCounter.incrementAndGet();
                result = sendCommandAndWait(timeout, "uiautomation", buildCommand(command, commandId), commandId);
                // Any error other than NoFrontMostAppException, or that same error on the second
                // attempt, is thrown as a RuntimeException carrying the device's message.
                if (result.startsWith(ERROR_PREFIX)) {
                    // on the first NoFrontMostAppException reconnect and retry
                    String errorResponse = result.substring(ERROR_PREFIX.length());

                    String errorMessage = "Could not perform operation: " + errorResponse;
                    _log.warn(errorMessage);

                    if (errorResponse.contains("NoFrontMostAppException") && ii == 1) {
                        reconnect(true);
                    } else {
                        throw new RuntimeException(errorMessage);
                    }
                } else if (result.startsWith(RESULT_PREFIX)) {
                    // A RESULT reply ends the loop with its prefix removed. A reply with neither
                    // prefix is only logged, so after two such replies the raw text is returned.
                    result = result.substring(RESULT_PREFIX.length());
                    break cmdloop;
                } else {
                    _log.warn("Unknown result [" + result + "]");
                }
            } catch (ExecutionException e) {
                // A failure of the command task closes the whole connection and returns whatever
                // result was last seen.
                _log.error("Closing connection to UIAutomation for " + deviceId + ", " + e.getMessage(), e);
                close();
                break cmdloop;
            } catch (InterruptedException e) {
                _log.error(deviceId + " UIAutomation " + e.getMessage(), e);
                return result;
            } catch (TimeoutException e) { // command timed out, probably there is a connection problem so ping the device
                // pingDevice may reconnect or close the session. A closed session fails the call;
                // otherwise the loop tries once more.
                _log.error(deviceId + " UIAutomation " + e.getMessage() + " will ping device side.", e);
                pingDevice(timeout);
                if (closed) {
                    throw new RuntimeException("Command timed out");
                }
            } finally {
                // Unlocked in finally so an exception or early return never leaves later commands
                // blocked.
                commandLock.unlock();
            }
        }
        return result;
    }

    /**
     * Puts the id in front of the command inside a JSON object, so id 7 and "x();" give
     * {"command":":7:x();"}. The command text is inserted exactly as given.
     */
    private String buildCommand(String command, int commandId) {
        return "{\"command\":\"" + ":" + commandId + ":" + command + "\"}";
    }

    /**
     * Sends a simple probe with a 10-second limit and times it. A slow reply raises socketTimeout:
     * a 45000 ms round trip against a 20000 ms timeout sets it to 30000, the cap. A
     * NoFrontMostAppException reply or a failed probe triggers a full reconnect, and a failed
     * probe first closes instruments on the server for IosInstrumentsConnection.
     */
    private void pingDevice(long timeout) {
        // send some simple command
        int commandId = commandCounter.incrementAndGet();
        String cmd = buildCommand("getFrontMostApp().bundleID();", commandId);
        try {
            long startTime = System.currentTimeMillis();
            String response = sendCommandAndWait(10000, "uiautomation", cmd, commandId);
            int waitTime = (int) (System.currentTimeMillis() - startTime);
            if (waitTime > socketTimeout) {
                _log.warn("Extending minimal command execution time to : " + waitTime / 1000 + " sec.");
                waitTime = Math.min(waitTime, 30000);
                socketTimeout = waitTime;
            }
            if (response != null && response.contains("NoFrontMostAppException")) {
                reconnect(true);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            _log.warn("Could not run simple command via ui automation - closing instruments connection.", e);
            if(this instanceof IosInstrumentsConnection) {
                ((IosInstrumentsConnection) this).closeInstrumentsOnServer();
            }
            reconnect(true);
        }
    }

    abstract protected void reconnect(boolean fullInit);

    /**
     * Synchronized, so one command at a time per instance. The task gets timeout plus
     * socketTimeout, so 5000 + 20000 = 25000 ms. A JSON reply's string result goes to storeResult.
     * It then waits until lastResult arrives, a newer command takes the counter, or the deadline
     * passes.
     */
    protected synchronized String sendCommandAndWait(long timeout, String command, String param, int commandId)
            throws InterruptedException, ExecutionException, TimeoutException {
        long extTimeout = timeout + socketTimeout;
        PermanentConnectionCall call = new PermanentConnectionCall(this, param, extTimeout, timeout);

        _log.debug("Sending command :" + commandId);
        Future future = TaskExecutor.getInstance().submit("UIAutomationCommand", call);
        long timeOutTime = System.currentTimeMillis() + extTimeout;
        lastResult = null;

        String result = (String) future.get(extTimeout, TimeUnit.MILLISECONDS);
        if (result != null) {
            // result from socket, try to parse it as JSON
            try {
                JsonParser parser = new JsonParser();
                JsonObject jsonResult = parser.parse(result).getAsJsonObject();
                JsonPrimitive jsonPrimitive = jsonResult.getAsJsonPrimitive("result");
                // Non-string results become empty, which storeResult ignores. Parse errors are
                // swallowed, so a non-JSON reply still falls back to the raw result.
                String realResult = jsonPrimitive.isString() ? jsonPrimitive.getAsString() : "";
                storeResult(realResult);
            } catch (Exception e) {
            }
        }
        // handle results from instruments console output, which will come as ":<commandId>:result"
        while (lastResult == null && commandCounter.get() == commandId && timeOutTime > System.currentTimeMillis()) {
            ThreadWaits.sleep(100);
        }
        // Only a positive id can time out here. With id -1, a missing result returns the task's
        // raw reply instead.
        if (lastResult == null && commandId > 0) {
            throw new TimeoutException("Did not get the result in specified amount of time: " + extTimeout + " milliseconds.");
        }

        return lastResult == null ? result : lastResult;
    }

    /**
     * Makes two attempts, each with a fresh USB HTTP client that is closed on both success and
     * failure. If both attempts fail, it rethrows the last RuntimeException. The only difference
     * for a PortNotFoundOnDeviceException cause is a shorter log message.
     */
    private byte[] requestDevice(final String command, final String body) {
        Port usbPort = Port.INSTRUMENTATION;
        int port = usbPort.getPort();
        int retriesRemain = 2;
        RuntimeException lastEx = null;

        while (retriesRemain > 0) {
            UsbHttpClient client = null;
            try {
                client = UsbHttpClient.createUsbClient(usbmuxClient, usbPort, deviceInfo.getHost());
                ByteArrayOutputStream answer = IosDeviceUtils.postJsonAndReadResponse(body, "http://" + DeviceUtils.resolveHost(deviceInfo.getHost()) + ":" + port + '/' + command, client);
                client.close();
                client = null;
                return answer == null ? null : answer.toByteArray();
            } catch (RuntimeException e) {
                if (client != null) {
                    client.close();
                }
                if (e.getCause() != null && e.getCause() instanceof PortNotFoundOnDeviceException) {
                    _log.warn("Could not access device : could not connect to port " + port + " on device.");
                } else {
                    _log.warn("Could not access device", e);
                }
                lastEx = e;
            }
            retriesRemain--;
        }

        throw lastEx;
    }

    // stores a result of the form ":<commandId>:result" if it belongs to the current command
    protected void storeResult(String resultFromStream) {
        if (resultFromStream == null || !resultFromStream.startsWith(":")) {
            return;
        }
        // For ":7:done", idx is 2 and the id parses as 7; if 7 is the current counter, lastResult
        // becomes "done". A stale id is logged and dropped, and an id that is not a number is
        // ignored.
        int idx = resultFromStream.indexOf(':', 1);
        if (idx > 0) {
            try {
                int commandId = Integer.parseInt(resultFromStream.substring(1, idx));
                if (commandId == commandCounter.get()) {
                    lastResult = resultFromStream.substring(idx + 1);
                } else {
                    _log.warn("Got result for old request " + commandId + ", current is " + commandCounter.get());
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fills the marker comment in the script with putProperty calls for the two named device
     * settings. Blank values are skipped, and negative or non-numeric values are logged and
     * skipped. For pauseAfterTapKey_shift = 300 it inserts putProperty('pauseAfterTapKey_shift',
     * 300);. Returns null for null input and fails through Assertions when the marker is missing.
     */
    protected String injectDeviceProperties(String hidContent) {
        if (hidContent == null) {
            return null;
        }
        final String REPLACE_COMMENT = "/* Replace this comment with actually initializing code */";

        Assertions.require(hidContent.contains(REPLACE_COMMENT),
                "hidsupport2.js must contain comment: " + REPLACE_COMMENT, _log);
        StringBuilder sb = new StringBuilder();

        String indent = "";
        String[] names = {"pauseAfterTapKey_shift", "longestWaitInPaltiel"};

        for (String propertyName : names) {
            String value = DeviceUtils.getSetting(deviceInfo, propertyName);

            if (!StringUtils.isBlank(value)) {
                try {
                    final int intValue = Integer.parseInt(value);
                    if (intValue >= 0) {
                        // The quote becomes a double quote only when the name itself contains a
                        // single quote.
                        final char quote = propertyName.contains("'") ? '"' : '\'';
                        sb.append(indent).append("putProperty(").append(quote).append(propertyName).append(quote)
                                .append(", ").append(value).append(");");
                        // The first call takes the marker's place. Later calls get an eight-space
                        // indent, with no line break between calls.
                        indent="        ";
                    } else {
                        _log.warn("The value " + value + " of device property " + propertyName + " is ignored as negative");
                    }
                } catch (NumberFormatException nfe) {
                    _log.warn("Value '" + value + "' of property '" + propertyName + "' is not an integer number", nfe);
                }
            }
        }

        return hidContent.replace(REPLACE_COMMENT, sb.toString());
    }

    /** Runs UIAutomation JavaScript in the instruments session; the result of its last statement. */
    @Override
    public String runScript(String script) {
        return executeCommand(script, socketTimeout);
    }

    @Override
    public String getDeviceModel() {
        return getFrontMostApp();
    }

    /**
     * Formats a point as a JavaScript object literal, so (3, 4) gives {x:3, y:4}.
     */
    private static String jsPoint(Point p) {
        return "{x:" + p.x + ", y:" + p.y + "}";
    }

    @Override
    public void tapAt(int x, int y, boolean taphold) {
        // Screen coordinates are mapped through toDevicePoint before being sent.
        runScript("target.tap(" + jsPoint(toDevicePoint(x, y)) + ");");
    }

    @Override
    public void type(String keysSequence) {
        // JsonPrimitive prints as a quoted and escaped literal, so a"b reaches the script as
        // "a\"b".
        runScript("target.frontMostApp().keyboard().typeString(" + new JsonPrimitive(keysSequence) + ");");
    }

    @Override
    public void swipe(int startx, int starty, int endx, int endy, long duration, boolean scrollMode, int times) {
        // The duration arrives in milliseconds and is sent in seconds with a 50 ms floor, so 20
        // becomes 0.05 and 1500 becomes 1.5.
        runScript("target.dragFromToForDuration(" + jsPoint(toDevicePoint(startx, starty)) + ", "
                + jsPoint(toDevicePoint(endx, endy)) + ", " + Math.max(duration, 50) / 1000.0 + ");");
    }

    @Override
    public void pressAt(int x, int y, long pressTime) {
        // The hold time goes from milliseconds to seconds with no floor, so 800 becomes 0.8.
        runScript("target.touchAndHold(" + jsPoint(toDevicePoint(x, y)) + ", " + pressTime / 1000.0 + ");");
    }

    /** Portrait when enabled, landscape otherwise, as the XCTest automation has it. */
    @Override
    public void setCaptureEnabled(boolean captureEnabled) {
        runScript("target.setDeviceOrientation(" + (captureEnabled ? "UIA_DEVICE_ORIENTATION_PORTRAIT" : "UIA_DEVICE_ORIENTATION_LANDSCAPELEFT") + ");");
    }

    @Override
    public String dumpUi(boolean applicationOrientation) {
        // Returns the orientation text the script reports: the front app's interface orientation
        // when the flag is set, the device orientation otherwise.
        return runScript(applicationOrientation ? "target.frontMostApp().interfaceOrientation();" : "target.deviceOrientation();");
    }

    @Override
    public void lockDevice() {
        // The script call locks the device for one second.
        runScript("target.lockForDuration(1);");
    }

    /** Fingers that end farther apart than they start pinch open, otherwise closed. */
    @Override
    public void pinch(Point pointA1, Point pointA2, Point pointB1, Point pointB2, long a2bMovingTime) {
        // Fingers starting 100 apart and ending 300 apart give an open pinch between the end
        // points. The time has a one-second floor, so 400 ms becomes 1.0.
        boolean open = pointB1.distance(pointB2) > pointA1.distance(pointA2);
        Point p1 = open ? pointB1 : pointA1;
        Point p2 = open ? pointB2 : pointA2;
        runScript("target.pinch" + (open ? "Open" : "Close") + "FromToForDuration(" + jsPoint(convert(p1)) + ", "
                + jsPoint(convert(p2)) + ", " + Math.max(a2bMovingTime, 1000) / 1000.0 + ");");
    }

    @Override
    public String dump(DumpOptions dumpOptions) {
        // The options are not used; the script's result text is returned as is.
        return runScript("target.logElementTree();");
    }

    /** Sets a picker wheel to a value (or to an index); the picker is the one at (x, y). */
    @Override
    public void sendInput(String locator, int x, int y, int width, int height, String wheelIndex, String value, boolean byValue, boolean async) {
        String wheel = pickerWheel(x, y, wheelIndex);
        // By value, the text is sent as a JSON string literal. Otherwise value is inserted as an
        // array index, so "2" selects values()[2] of that wheel.
        runScript(byValue ? wheel + ".selectValue(" + new JsonPrimitive(value) + ");"
                : wheel + ".selectValue(" + wheel + ".values()[" + value + "]);");
    }

    @Override
    public String[] queryElements(String label, int x, int y, int width, int height, int wheelIndex) {
        String response = runScript("JSON.stringify(" + pickerWheel(x, y, String.valueOf(wheelIndex)) + ".values());");
        // The script returns the wheel values as JSON text, which is parsed back into an array.
        // Returns null when the script produced no result.
        return response == null ? null : new Gson().fromJson(response, String[].class);
    }

    /**
     * Picks the first picker whose origin is at or above and to the left of the mapped point, then
     * its wheel at the given index expression.
     */
    private String pickerWheel(int x, int y, String wheel) {
        Point p = toDevicePoint(x, y);
        return "target.frontMostApp().windows()[0].pickers().firstWithPredicate(\"rect.origin.x <= " + p.x
                + " AND rect.origin.y <= " + p.y + "\").wheels()[" + wheel + "]";
    }

    @Override
    public String getDeviceName(){
        // Always throws, since this class does not provide device names.
        throw new InternalException(null, "Method getDeviceLockStatus() is not implemented for class " + this.getClass(), InternalException.INTERNAL_ERROR);
    }
}
