package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ios.xcautomation.XCAutomationConnection;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.Simulator;
import com.torlelin.ios.simulator.SimulatorRunner;
import com.torlelin.utils.AtomicFlag;
import com.torlelin.utils.Lazy;
import com.torlelin.utils.ThreadWaits;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class SimulatorXcAutomation extends XCAutomationConnection {
    /**
     * Read once from the system property typing.frequency.simulator.ios, default 0, and sent with
     * every type command. A non-numeric value makes class initialisation fail.
     */
    public static final int TYPING_FREQUENCY =
            Integer.parseInt(System.getProperty("typing.frequency.simulator.ios", "0"));
    /**
     * Resolved on first use. Holds the absolute path of bin/native/libsimexperitest.dylib,
     * relative to the working directory, or null if that file is missing.
     */
    private static final Lazy<String> instrumentationLibrary = Lazy.of(instrumentationLibraryPath());

    private final String host = "127.0.0.1";
    /**
     * The same port is passed to startRunner and used by createSocket.
     */
    private final int port = 6670;
    private final Simulator simulator;
    /**
     * Set after the first successful launch, so sleepBeforeFirstLaunch waits only once per
     * instance.
     */
    private final AtomicFlag<Boolean> firstLaunchDone = new AtomicFlag<>();
    private SimulatorRunner runner;

    public SimulatorXcAutomation(DeviceInfo deviceInfo) {
        super(deviceInfo);
        simulator = DeviceManager.getInstance().getSimulatorControl().getSimulator(deviceInfo.getSerialNumber());
        init();
        setAlive(true);
    }

    @Override
    public String getDeviceModel() {
        return getBundleId();
    }

    @Override
    public synchronized String getBundleId() {
        String bundleId;
        try {
            IosSimulatorControl simulatorControl = DeviceManager.getInstance().getSimulatorControl();
            AppStateNotification currentApp = simulatorControl
                    .getForegroundApp(simulatorControl.getSimulator(device.getSerialNumber()), 0, null);
            if (null == currentApp) {
                bundleId = XCAutomationConnection.runnerBundleId;
            } else {
                bundleId = currentApp.bundleId;
            }
            setBundleId(bundleId);
            return bundleId;
        } catch (IosSimulatorControl.ApplicationStateTimeoutException timeoutException) {
            _log.error("Application is still launching / terminating.", timeoutException);
        } catch (Exception e) {
            _log.error("", e);
        }
        return null;
    }

    @Override
    public void close() {
        // The whole teardown runs under the write lock. The monitor thread is taken out with
        // getAndSet, so only one caller interrupts it.
        stateLock.writeLock().lock();
        try {
            _log.info("XCAutomation " + this + " " + deviceId + " is closing.");
            _log.trace("Closing SimulatorAutomaion - ID: " + System.identityHashCode(this));
            setAlive(false);
            closed = true;
            Optional.ofNullable(monitorThread.getAndSet(null)).ifPresent(thread -> {
                _log.debug("deviceMonitorThread will be interrupted");
                thread.interrupt();
            });
            if (paltielSocket != null) {
                IOUtils.closeQuietly(paltielSocket);
            }
            runner.close();
            // Automation for the simulator is stopped after the runner is closed.
            DeviceManager.getInstance().getSimulatorControl().stopAutomation(simulator);
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    protected void configureSession() {
        // The foreground app at session configuration is recorded as the springboard bundle.
        springboardBundle = getBundleId();
    }

    @Override
    public String restartPaltiel() {
        IosSimulatorControl simulatorControl = DeviceManager.getInstance().getSimulatorControl();
        // Any earlier automation for this simulator is stopped before a new runner is started.
        simulatorControl.stopAutomation(simulator);
        try {
            runner = simulatorControl.startRunner(simulator, (long) 120000, port, 6580, 6671);
            // The callback runs when the runner process exits. While holding the write lock, it
            // marks the connection dead and closes both the runner and this connection.
            runner.startMonitoring(exitValue -> {
                stateLock.writeLock().lock();
                try {
                    _log.debug(
                            "A Simulator automation process died: " + exitValue + " - will close all automation processes");
                    setAlive(false);
                    runner.close();
                    close();
                } catch (Exception e) {
                    _log.error("Error encountered while closing automation in a callback from process monitor", e);
                    throw e;
                } finally {
                    stateLock.writeLock().unlock();
                }
            });
            setAlive(true);
        } catch (Exception e) {
            _log.error("iOS Simulator - end with failure of restart UI automation");
            throw new InternalException(e, "Failed to restart UI Automation for simulator",
                    InternalException.DEVICE_INTERACTION);
        }
        return XCAutomationConnection.runnerBundleId;
    }

    @Override
    protected String getClassName() {
        return "SimulatorXcAutomation";
    }

    @Override
    protected void closeForcibly() {
        close();
    }

    @Override
    public void closeSocket() {
        // nothing to do on a simulator
    }

    @Override
    protected void startAutomation() {
        // nothing to do on a simulator
    }

    @Override
    protected Socket createSocket() throws IOException {
        return new Socket(host, port);
    }

    @Override
    public void type(String value) {
        _log.debug(String.format("iOS XCAutomation type (%s)", value));
        // The text is JSON-escaped so quotes, backslashes and newlines keep the command valid. The
        // command waits up to 2000 ms.
        executeCommand(String.format("{\"command\":\"type\",\"string\":\"%s\",\"frequency\":%d}",
                StringEscapeUtils.escapeJson(value), TYPING_FREQUENCY), 2000L);
    }

    @Override
    public boolean launchApplication(String bundleId, long launchTimeout, Map<String, Object> settings, boolean waitForQuiescence,
                                     boolean wasTerminated) {
        boolean doNotInject = false;
        // A "launch_env" key already in the settings means the caller supplied an environment, and
        // then no instrumentation is added.
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            doNotInject = doNotInject || "launch_env".contentEquals(entry.getKey());
        }
        // The setting is read through String.valueOf, so a missing value becomes "null" and parses
        // to false. Both Boolean true and the string "true" enable instrumentation.
        final boolean shouldInstrument = Boolean.parseBoolean(String.valueOf(settings.get("instrumented")));
        // instrument only on request and when no launch environment is given
        if (!doNotInject && !bundleId.startsWith("com.apple.") && shouldInstrument) {
            _log.debug("Launching " + bundleId + " with instrumentation");
            // A non-positive port skips the injection, and the app launches without
            // instrumentation.
            final int driverPort = simulator.obtainLocalPort();
            if (0 < driverPort) {
                final Map<String, Object> environmentVariables = instrumentationEnv();
                environmentVariables.put("SIMULATOR_FIRST_SERVER_PORT", driverPort);
                // The caller's settings map is changed in place before it is passed to the
                // superclass.
                settings.put("launch_env", environmentVariables);
            }
        }
        if (!super.launchApplication(bundleId, launchTimeout, settings, waitForQuiescence, wasTerminated)) {
            return false;
        }
        // The first-launch sleep happens only after a successful launch.
        sleepBeforeFirstLaunch();
        return true;
    }

    private void sleepBeforeFirstLaunch() {
        if (firstLaunchDone.isPresent()) {
            return;
        }
        int sleepBeforeFirstLaunch =
                AppConfiguration.getInstance().getInteger(ProjectProperty.IOS_SIMULATOR_SLEEP_BEFORE_FIRST_LAUNCH);
        _log.debug("Going to sleep before first launch on simulator - time: " + sleepBeforeFirstLaunch + "ms");
        _log.debug("Going to sleep on application launch on simulator");
        ThreadWaits.sleep(sleepBeforeFirstLaunch);
        firstLaunchDone.set(true);
    }

    /**
     * Builds at most two variables. DYLD_INSERT_LIBRARIES is left out when the library file is
     * missing, while the caller still adds the port.
     */
    private static Map<String, Object> instrumentationEnv() {
        final Map<String, Object> environmentVariables = new HashMap<>(2);
        final String instrumentationPath = instrumentationLibrary.get();
        if (null != instrumentationPath) {
            environmentVariables.put("DYLD_INSERT_LIBRARIES", instrumentationPath);
        }
        return environmentVariables;
    }

    private static Supplier<String> instrumentationLibraryPath() {
        return () -> {
            final File native_folder = new File("bin", "native");
            final File lib = new File(native_folder, "libsimexperitest.dylib");
            if (lib.isFile()) return lib.getAbsolutePath();
            _log.error("Instrumentation library " + lib.getAbsolutePath() + " does not exist");
            return null;
        };
    }

    @Override
    public boolean ping() {
        // Sends a pid command with a 5 second timeout. True is returned whenever that command
        // returns.
        executeCommand("{\"command\":\"pid\"}", 5 * 1000);
        return true;
    }

}
