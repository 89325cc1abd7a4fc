package com.torlelin.ios.simulator;

import com.torlelin.device.ios.AppStateNotification;
import com.torlelin.utils.ShellCommands;
import com.torlelin.utils.ThreadWaits;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * The local iOS simulators: lists and boots them (through fbsimctl), follows the foreground
 * application each booted simulator reports in its notification file, and starts and stops the
 * automation runner in them.
 */
public class IosSimulatorControl {
    private static final Logger log = Logger.getLogger(IosSimulatorControl.class);

    /**
     * Each simulator's data folder is HOME_DIR/<serial number>, and its notification file is kept
     * there.
     */
    public static final File HOME_DIR = new File(System.getProperty("user.home"), "Library/Developer/CoreSimulator/Devices");

    private static IosSimulatorControl instance;

    private final SimulatorManager manager = new SimulatorBootController();
    private final RunnerLauncher launcher = new PaltielXRunnerLauncher();
    /**
     * Both maps are keyed by simulator serial number, and concurrent maps let them be used without
     * the class lock.
     */
    private final Map<String, SimulatorRunner> runners = new ConcurrentHashMap<>();
    private final Map<String, FrontmostAppMonitor> monitors = new ConcurrentHashMap<>();

    /**
     * Thrown when the simulator does not report the awaited foreground application in time.
     */
    public static class ApplicationStateTimeoutException extends Exception {
        public ApplicationStateTimeoutException(String message) {
            super(message);
        }
    }

    public static synchronized IosSimulatorControl getInstance() {
        if (instance == null) {
            instance = new IosSimulatorControl();
        }
        return instance;
    }

    public static Pair<Boolean, String> checkSupport() {
        // Uses a fresh controller, so no instance is needed just to check support.
        return new SimulatorBootController().checkEnvironment();
    }

    public static String getDeveloperDir() {
        // trim drops the trailing newline of the command output.
        return ShellCommands.runCommand("xcode-select -p").trim();
    }

    /**
     * The folder of the fbsimctl tool shipped with the program.
     */
    public static String getFbsimctlDir() {
        // Resolved against the working directory, not against the program's jar.
        return new File(System.getProperty("user.dir"), "bin/native/fbsimctl").getAbsolutePath();
    }

    /**
     * Makes the shipped fbsimctl runnable.
     */
    public static void prepareEnvironment() {
        File fbsimctl = new File(getFbsimctlDir(), "fbsimctl");
        // Only tries when the file exists and is not yet executable. A failure is logged, not
        // thrown.
        if (fbsimctl.exists() && !fbsimctl.canExecute() && !fbsimctl.setExecutable(true)) {
            log.warn("Could not make " + fbsimctl + " executable");
        }
    }

    public List<Simulator> getSimulators() {
        return manager.getSimulators();
    }

    public Simulator getSimulator(String serialNumber) {
        return manager.findBySerialNumber(serialNumber);
    }

    public String getMinimalIosVersion() {
        return manager.getMinRuntimeVersion();
    }

    /**
     * Xcode before 9 runs one booted simulator at a time.
     */
    public boolean isSingleSimulatorOnly() {
        // Runs xcodebuild on every call. "Xcode 8.3" gives 8, so true; output with no match gives
        // false.
        Matcher m = Pattern.compile("Xcode ([0-9]+)").matcher(ShellCommands.runCommand("xcodebuild -version"));
        return m.find() && Integer.parseInt(m.group(1)) < 9;
    }

    /**
     * Boots the simulator unless it is booted, with its springboard writing the foreground
     * application to a notification file that is then followed. True when it was booted here.
     */
    public boolean bootIfNeeded(Simulator simulator, Map<String, String> environment, boolean bootInOther) {
        String serial = simulator.getSerialNumber();
        File stateFile = new File(new File(HOME_DIR, serial), "frontmost_app.json");
        // The monitor is made even for an already booted simulator, so getForegroundApp works for
        // it. computeIfAbsent keeps a single monitor per serial.
        monitors.computeIfAbsent(serial, s -> new FrontmostAppMonitor(new File(HOME_DIR, s).getPath(), stateFile.getPath()));
        // A simulator already booted, in any case of the status, is left alone and gives false.
        if ("booted".equalsIgnoreCase(simulator.status)) {
            return false;
        }
        // Copied so the caller's map stays unchanged. Notification entries are added last and win
        // on equal keys.
        Map<String, String> env = new HashMap<>(environment);
        env.putAll(new NotificationEnvironment(this, stateFile.getPath()));
        return manager.boot(simulator, env, bootInOther);
    }

    /**
     * The foreground application; with a bundle id, waits up to timeoutMs for that application.
     */
    public AppStateNotification getForegroundApp(Simulator simulator, long timeoutMs, String bundleId) throws ApplicationStateTimeoutException {
        FrontmostAppMonitor monitor = monitors.get(simulator.getSerialNumber());
        if (monitor == null) {
            // Null when bootIfNeeded was never called for this simulator.
            return null;
        }
        // Example: a timeoutMs of 5000 polls about 50 times at 100 ms before throwing. With no
        // bundle id the first reading is returned at once, even if null.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            AppStateNotification app = monitor.getFrontmostApp();
            if (bundleId == null || (app != null && bundleId.equals(app.bundleId))) {
                return app;
            }
            // Checked after the reading, so a zero timeout still reads once.
            if (System.currentTimeMillis() >= end) {
                throw new ApplicationStateTimeoutException(bundleId + " is not in the foreground of " + simulator);
            }
            ThreadWaits.sleep(100);
        }
    }

    public SimulatorRunner startRunner(Simulator simulator, long timeoutMs, int listenPort, int pingPort, int testPort) {
        SimulatorRunner runner = launcher.launch(simulator, timeoutMs, listenPort, pingPort, testPort);
        // Remembered by serial number so stopAutomation can close it.
        runners.put(simulator.getSerialNumber(), runner);
        return runner;
    }

    public void stopAutomation(Simulator simulator) {
        // remove makes a second stop for the same simulator do nothing.
        SimulatorRunner runner = runners.remove(simulator.getSerialNumber());
        if (runner != null) {
            runner.close();
        }
    }
}
