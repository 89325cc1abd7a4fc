/*
 * Prepares minicap on an Android device over adb and returns a started MinicapClient, or null on
 * any failed step. Without a session it reads abi, release and sdk, recreates the device folder,
 * pushes the scripts, binaries and minicap.so as needed, and builds minicap's command line in
 * place. With a session it reuses the session's binary name, command and formatter. In parallel it
 * searches for three free ports, looks for old minicap processes and launches an orientation
 * poller, which supplies the screen size when it is not already known. It then starts minicap,
 * waits for its server line, opens three forwarded connections and starts the client.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.AdbCommandRunner;
import com.torlelin.device.android.AndroidDevice2;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.AndroidPortForwarder;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.StringFormatter;
import com.torlelin.logging.LambdaLogger;
import com.torlelin.utils.MultiMap;
import com.torlelin.utils.ExitStatus;
import com.torlelin.utils.OutputMode;
import com.torlelin.utils.ProcessHandle;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.StringHelper;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.io.Closeable;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Sets up minicap on a device and returns a {@link MinicapClient} for it.
 */
class MinicapSetup {
    /**
     * Shared with the orientation pollers and helper classes of this package.
     */
    static final LambdaLogger LOG = LambdaLogger.getLogger(MinicapSetup.class);

    /**
     * Shorthand to timeout duration of {@link ProcessRunner#defaultTimeout }
     */
    final Duration duration;

    /**
     * Screen capture settings
     */
    final ScreenConfig settings;
    /**
     * The device being set up
     */
    final String deviceId;
    /**
     * Parent manager
     */
    final MinicapManager binaryManager;
    /**
     * JPEG quality of frames
     */
    private final int quality = 100;
    private final DeviceLogger deviceLogger;

    MinicapSetup(String deviceId, MinicapManager binaryManager, DeviceLogger deviceLogger, ScreenConfig settings) {
        this.deviceId = deviceId;
        this.binaryManager = binaryManager;
        this.deviceLogger = deviceLogger;
        this.settings = settings;
        this.duration = ProcessRunner.defaultTimeout;
    }


    /**
     * Starts minicap on the device, reusing the given session when it is not <code>null</code>.
     * The orientation poller and the port forwarder are released if the setup does not complete.
     *
     * @return the started client, or <code>null</code> on failure
     */
    MinicapClient startMinicap(MinicapSession session, MultiMap<String, Pair<Integer, Boolean>> pairs,
                               IDevice device, int index) {
        // The holders let the finally block see what setUp has created, even after an early return
        // or an exception.
        final var pollerHolder = new MutableObject<MinicapOrientationPoller>();
        final var forwarderHolder = new AtomicReference<PortForwarder>(null);
        try {
            return setUp(forwarderHolder, pollerHolder, session, pairs, device, index);
        } finally {
            // A failure while stopping the poller is logged and does not prevent the forwarder
            // from being closed.
            if (pollerHolder.getValue() != null) {
                try {
                    pollerHolder.getValue().stop();
                } catch (Throwable ex) {
                    LOG.errorLazy(() -> "There was an error while stopping a minicap-orientation-poller of #" + deviceId);
                }
            }
            // Runs on every path; after a successful setup both holders have been cleared, so
            // nothing is released.
            StringHelper.closeQuietly((Closeable) forwarderHolder.get(), LOG);
        }
    }

    private MinicapClient setUp(AtomicReference<PortForwarder> forwarderHolder,
                                MutableObject<MinicapOrientationPoller> pollerHolder,
                                MinicapSession session, MultiMap<String, Pair<Integer, Boolean>> dirtInitiators,
                                IDevice device, int index) {
        String abi = null;
        String release = null;
        int sdk = -1;
        Future<?> killing = null;

        // Used below for the SDK and for choosing the psgrep.sh variant.
        final var realDevice = AndroidDevice2.forSerial(deviceId);
        MinicapManager.logStage("SetUp 1");

        String binName;
        StringFormatter shellRunner;
        if (session == null) {
            abi = AndroidDevice2.getProperty(deviceId, "ro.product.cpu.abi");
            release = AndroidDevice2.getProperty(deviceId, "ro.build.version.release");
            // An empty abi or release aborts the setup before anything on the device is changed.
            if (StringUtils.isEmpty(abi) || StringUtils.isEmpty(release)) {
                return null;
            }

            // The setup fails when the SDK of the device can't be read
            sdk = realDevice.getSdk();
            if (sdk <= 0) {
                LOG.errorLazy(() -> "Could not retrieve integer property ro.build.version.sdk from " + deviceId);
                return null;
            }
            // Example: a device reporting 30 is treated as 26, which then selects the binary and
            // library folders.
            sdk = clampSdk(sdk);

            // Example: sdk 16 or higher selects "minicap", and sdk 15 selects "minicap-nopie".
            binName = sdk >= 16 ? "minicap" : "minicap-nopie";
            shellRunner = new AdbCommandRunner(deviceId, MinicapManager.adb.getAdbPath());

        } else {
            binName = session.title;
            MinicapManager.logStage("SetUp 2");
            // With a session, the search for old processes starts at once and is awaited just
            // before minicap is launched.
            killing = binaryManager.findProcesses(binName, deviceId, duration);
            shellRunner = session.formatter;
        }
        // Runs in the background and is joined after the screen size is known; without a device
        // the result is -1.
        final Future<Integer> resettingFree3Ports = TaskExecutor
                .getInstance().submit("Find three free consequent ports on " + deviceId,
                        () -> device == null ? -1 : AndroidDeviceUtils.waitForFreePort(shellRunner, true));
        MinicapManager.logStage("SetUp 3");
        String screenSizes = null;
        final boolean tcp = settings.isStreaming();
        List<String> bin;
        final Future<MinicapOrientationPoller> pollerFuture;
        if (session == null) {
            // Scripts are pushed when nothing is recorded for this device. Binaries are also
            // pushed when any recorded flag differs from tcp, for example a recorded false with
            // streaming now on.
            boolean shouldExistScripts = dirtInitiators.isEmpty(deviceId);
            // The binaries are pushed again unless every recorded streaming flag equals the current one
            boolean shouldExistBins = shouldExistScripts
                    || dirtInitiators.stream2(deviceId).anyMatch(p -> p.getValue() ^ tcp);

            // Trying to remove destination (dump) folder
            ProcessBuilder pb = new ProcessBuilder(MinicapManager.adb.getAdbPath(), "-s", deviceId, "shell", "rm", "-rf",
                    "/data/local/tmp/minicap-devel");

            // A non-null result from runWithTimeout is treated as failure here and in every later
            // call.
            if (shouldExistBins && MinicapManager.adb.runWithTimeout(pb, duration) != null)
                return null;

            // At this stage the command is 'adb -s <SN> shell rm -rf destDir'

            bin = pb.command();

            // bin is the builder's own command list, so changing indexes 4 and 5 from "rm" and
            // "-rf" turns the same builder into the mkdir call.
            if (shouldExistBins) {
                // At this stage the command is 'adb -s <SN> shell mkdir -p destDir'
                bin.set(4, "mkdir");
                bin.set(5, "-p");
                pb.command(bin);
                if (MinicapManager.adb.runWithTimeout(pb, duration) != null)
                    return null;
            }

            // Host folder next to the adb file that holds the scripts, binaries and libraries.
            File dir = new File(MinicapManager.adb.getAdbFile(), "minicap_bins");
            File dumpsys_dir = null;
            File psgrep_dir = null;

            if (shouldExistScripts) {
                File script_dir = new File(dir, "scripts");
                // Example: sdk 19 takes dumpsys_window.sh from b4_kitkat, and sdk 20 takes it from
                // kitkat+.
                dumpsys_dir = new File(script_dir, sdk < 20 ? "b4_kitkat" : "kitkat+");
                if (!pushFiles("/data/local/tmp/minicap-devel", true, script_dir, "displaysize.sh",
                        "monitor_orientation.sh", "curdisp.sh")
                        || !pushFiles("/data/local/tmp/minicap-devel", true, dumpsys_dir, "dumpsys_window.sh"))
                    return null;

                psgrep_dir = new File(script_dir, realDevice.passesPsTest() ? "ps-e" : "ps");
                if (!pushFiles("/data/local/tmp/minicap-devel", true, psgrep_dir, "psgrep.sh"))
                    return null;
            }

            // On this path the search for old processes starts only after the scripts have been
            // pushed.
            killing = binaryManager.findProcesses(binName, deviceId, duration);

            if (shouldExistBins) { // Minicap executable and its shared library
                // Example: streaming on with sdk 21 gives minicap_bins/debug/libsOld/<abi>, and
                // streaming off with sdk 23 gives minicap_bins/libs/<abi>.
                File bin_dir = tcp ? new File(dir, "debug") : dir;
                bin_dir = new File(new File(bin_dir, "libs" + (sdk < 23 ? "Old" : "")), abi);
                if (!pushFiles("/data/local/tmp/minicap-devel", true, bin_dir, binName, "unspace",
                        "replace"))
                    return null;

                File libs_dir = new File(new File(new File(new File(dir, "jni"), "minicap-shared"), "aosp"), "libs");
                // The folder named after the release, such as android-7.1.1, is tried first, then
                // the one named after the clamped sdk, such as android-25.
                File so_file = new File(new File(new File(libs_dir, "android-" + release), abi), "minicap.so");
                if (!so_file.isFile()) {
                    File release_so_file = so_file;
                    so_file = new File(new File(new File(libs_dir, "android-" + sdk), abi), "minicap.so");
                    if (!so_file.isFile()) {
                        LOG.error("Neither ", release_so_file.getAbsolutePath(), " nor ", so_file.getAbsolutePath(),
                                " are files");
                        return null;
                    }
                }
                LOG.debug("exeDir=", bin_dir.getAbsolutePath(), " bin=", binName, " minicap_so=", so_file.getAbsolutePath(),
                        " dumpsys_window_dir=", dumpsys_dir == null ? null : dumpsys_dir.getAbsolutePath(),
                        " psgrepDir=", psgrep_dir == null ? null : psgrep_dir.getAbsolutePath(),
                        " sdk=", sdk, " abi=", abi, " rel=", release);
                if (!pushFile("/data/local/tmp/minicap-devel", true, so_file))
                    return null;
            }

            // The list becomes the minicap command: index 4 sets the library path and index 5 is
            // the binary, while index 6 still holds the folder when the poller is launched.
            bin.set(4, "LD_LIBRARY_PATH=/data/local/tmp/minicap-devel");
            bin.set(5, "/data/local/tmp/minicap-devel/" + binName);
            // The launcher reads the first items of this same list on an executor thread.
            pollerFuture = launchPoller(bin, "/data/local/tmp/minicap-devel", null, null);
            // The value of -P (index 7) and the port (index 11) are filled in below
            bin.set(6, "-P");
            bin.add(null);
            bin.add("-Q");
            bin.add(Integer.toString(quality));
            bin.add("-b");
            bin.add(null);
            if (settings.isFrozen())
                bin.add("-w");
            pb.command(bin);
        } else {
            bin = session.names;
            // On the session path the session's stored value serves as the size, so the poller
            // wait below is skipped unless it is null.
            screenSizes = session.getSerial();
            pollerFuture = launchPoller(bin, "/data/local/tmp/minicap-devel", screenSizes, session.getRotation());
        }

        // The setup blocks on the poller here only when the size is unknown, because the poller
        // then provides it.
        if (screenSizes == null) {
            MinicapOrientationPoller poller = awaitPoller(pollerFuture);
            if (poller == null) {
                return null;
            }
            pollerHolder.setValue(poller);
            MinicapManager.logStage("SetUp 4");
            screenSizes = poller.getScreenSize();
            if (screenSizes == null) {
                LOG.errorLazy(() -> "Getting the display size of #" + deviceId + " has cause an error");
                return null;
            }
        }
        MinicapManager.logStage("SetUp 5");

        // A size that is not of the form WxH is passed through unchanged.
        String scaledScreenSize = scaleScreenSize(screenSizes, settings.getImageScale());

        // Index 7 becomes <size>@<scaled size>/0, for example 1080x1920@<scaled>/0.
        bin.set(7, screenSizes + '@' + scaledScreenSize + "/0");
        Integer firstPort;
        try {
            // Blocks until the port search ends; a null result is placed in the command as -32768.
            firstPort = resettingFree3Ports.get();
            if (firstPort == null)
                firstPort = -32768;
            bin.set(11, Integer.toString(firstPort));
        } catch (ExecutionException | InterruptedException e2) {
            LOG.errorLazy(() -> "Failed to find three consequent ports on the device");
            // The poller is still awaited so that the finally block in startMinicap can stop it.
            pollerHolder.setValue(awaitPoller(pollerFuture));
            return null;
        }

        ProcessBuilder pb = new ProcessBuilder(bin);

        MinicapManager.logStage("SetUp 6");
        AndroidPortForwarder clientForwarder = device == null ? null : new AndroidPortForwarder(device);
        forwarderHolder.set(clientForwarder);

        MinicapManager.logStage("SetUp 7");
        // A second get on the same future returns the value at once when it was already awaited
        // above.
        final var poller = awaitPoller(pollerFuture);
        if (poller == null) {
            return null;
        }
        pollerHolder.setValue(poller);

        MinicapManager.logStage("SetUp 8");
        // --------  NOW THE CLIENT IS CREATED and WE START THE SERVICE

        var client = new MinicapClient(deviceId, binaryManager, deviceLogger, quality, poller, settings, tcp, session,
                index, screenSizes);
        client.session.deviceControl = clientForwarder;
        client.session.formatter = shellRunner;
        client.session.iDevice = device;

        // The client receives the final command list, including the size and port.
        client.setConfig(binName, bin);

        MinicapManager.logStage("SetUp 9");
        var serverWaiter = new ProcessHandle();
        // The handle accepts output once the server-started pattern appears.
        serverWaiter.setCondition(new ServerStartedPredicate(this));

        MinicapManager.logStage("SetUp 10");
        try {
            // The old processes are awaited before the new minicap starts; a failure is only
            // logged and the launch goes on.
            killing.get();
        } catch (InterruptedException | ExecutionException e1) {
            LOG.debugLazy(() -> "Killing previous processes of minicap for device#" + deviceId + " seems to have failed", e1);
        }

        MinicapManager.logStage("SetUp 11");
        client.setProcess(MinicapManager.adb.startProcess(pb, OutputMode.BOTH, serverWaiter));

        // Wait until minicap reports that its server has started
        final var result = serverWaiter.waitForResult(Duration.ofSeconds(20L), duration);

        MinicapManager.logStage("SetUp 12");
        // Any status other than ACCEPTED, such as a timeout, aborts the setup; startMinicap then
        // releases the poller and the forwarder.
        if (result.getStatus() != ExitStatus.ACCEPTED) {
            LOG.errorLazy(() -> "Running " + ProcessRunner.commandLine(pb) + " resulted in " + result);
            return null;
        }

        // From here MinicapProcessWaiter watches the same handle, replaces its condition, and
        // calls onFailed on the client when the process ends.
        TaskExecutor.getInstance().submit("minicap continuer for device " + deviceId,
                new MinicapProcessWaiter(this, serverWaiter, client, pb));

        MinicapManager.logStage("SetUp 13");
        // The three services use consecutive ports, for example 1313, 1314 and 1315; only the
        // stream and config connections must be initialized.
        var streamConnection = new MinicapConnection(this, clientForwarder, "minicap", firstPort);
        var configConnection = new MinicapConnection(this, clientForwarder, "minicap_config", firstPort + 1);
        var orientationConnection = new MinicapConnection(this, clientForwarder, "minicap_orientation", firstPort + 2);

        if (!streamConnection.isInitialized() || !configConnection.isInitialized()) {
            LOG.errorLazy(() -> "Failed to set adb-forwarder for one of minicap's services on device#" + deviceId);
            return null;
        } else
            client.setStreams(streamConnection, configConnection, orientationConnection);

        MinicapManager.logStage("SetUp 14");

        // THE ENTIRE STATE SHOULD BE LOCKED
        client.listenerGuard.writeLock();
        // The write lock covers both start and listener inheritance, and it is released in finally
        // even on failure.
        try {
            if (!client.start()) {
                return null;
            }
            MinicapManager.logStage("SetUp 15");
            client.inheritListeners(session);
        } finally {
            client.listenerGuard.writeUnlock();
        }

        // Registered after the lock is released; addListener restarts the poller if it had been
        // stopped.
        poller.addListener(client);

        // The setup succeeded: the poller and the forwarder now belong to the client
        forwarderHolder.set(null);
        // Clearing the holders hands the poller and the forwarder to the client, so the finally
        // block leaves them open.
        pollerHolder.setValue(null);
        return client;
    }

    /**
     * Example: "1080x1920" splits into two parts that are scaled separately, while "1080" is
     * logged and returned unchanged.
     */
    private String scaleScreenSize(String screenSizes, double scale) {
        var screenSizeArray = screenSizes.split("x");
        if (screenSizeArray == null || screenSizeArray.length != 2) {
            LOG.warn("unknown screen size format " + screenSizes);
            return screenSizes;
        }
        return MinicapManager.scaleSize(screenSizeArray[0], scale) + "x" + MinicapManager.scaleSize(screenSizeArray[1], scale);
    }

    /**
     * Returns null for a null future, for a null result, after an interrupt or after a failed
     * launch; each case is logged.
     */
    private MinicapOrientationPoller awaitPoller(Future<MinicapOrientationPoller> f) {
        MinicapOrientationPoller result = null;
        try {
            if (f != null)
                result = f.get();
            if (result == null)
                LOG.errorLazy(() -> "Failed to launch an orientation poller for #" + deviceId);
        } catch (InterruptedException e1) {
            LOG.warnLazy(() -> "Launching an orientation poller for #" + deviceId + " has been interrupted", e1);
        } catch (ExecutionException e1) {
            LOG.warnLazy(() -> "Launching an orientation poller for #" + deviceId + " has caused an exception", e1);
        }
        return result;
    }

    private Future<MinicapOrientationPoller> launchPoller(final List<String> command, final String binPath, final String screenSize, final Orientation rotation) {
        return TaskExecutor.getInstance().submit("LaunchOrientationPoller for #" + this, new OrientationPollerLauncher(this, command, binPath, screenSize, rotation));
    }

    /**
     * Example: "1080x1920" becomes "1920x1080"; null, or text that does not split into exactly two
     * parts, gives null.
     */
    static String swapDimensions(String dim) {
        if (dim == null)
            return null;
        var q = dim.split("x");
        if (q.length != 2) {
            LOG.errorLazy(() -> "Screen dimension=" + dim + " is not of format: WWWxHHH");
            return null;
        }
        return q[1] + 'x' + q[0];
    }

    /**
     * Caps the SDK at 26, so only higher values are changed and logged.
     */
    private int clampSdk(int sdk) {
        final int clamped = sdk > 26 ? 26 : sdk;
        if (clamped != sdk)
            LOG.errorLazy(() -> "We will be assuming that SDK of device#" + deviceId + " is " + clamped + " despite that in real it is " + sdk + ", but these SDKs are compliant");
        return clamped;
    }

    /**
     * Stops at the first file that fails, so the files after it are not pushed.
     */
    private boolean pushFiles(String dest, boolean addCHMOD, File src, String... files) {
        for (String file : files) {
            if (!pushFile(dest, addCHMOD, new File(src, file)))
                return false;
        }
        return true;
    }

    /**
     * Pushes the file and then rewrites the same list from [adb, -s, SN, push, src, dest] into
     * [adb, -s, SN, shell, chmod, 777, dest/name]; it succeeds when each run returns null.
     */
    private boolean pushFile(String dest, boolean addCHMOD, File src) {
        if (!src.isFile()) {
            LOG.errorLazy(() -> src.getAbsolutePath() + " is not a file");
            return false;
        }
        ProcessBuilder pb = new ProcessBuilder(MinicapManager.adb.getAdbPath(), "-s", deviceId, "push",
                src.getAbsolutePath(), dest);

        if (MinicapManager.adb.runWithTimeout(pb, duration) != null)
            return false;

        if (addCHMOD) {
            List args = pb.command();
            args.set(3, "shell");
            args.set(4, "chmod");
            args.set(5, "777");
            args.add(dest + '/' + src.getName());
            pb.command(args);
            return MinicapManager.adb.runWithTimeout(pb, duration) == null;
        }

        return true;
    }

}
