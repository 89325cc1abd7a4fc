/*
 * Runs the xcuitest_runner helper against one device and connects to the test bundle it starts.
 * restartPaltiel selects the PaltielX bundle, reinstalling it when the installed version differs
 * from the ipa's. It then starts the runner process and blocks until RunnerOutputReader reports
 * start or failure. Commands go over a usbmux connection to the XCTEST port, while ping uses HTTP
 * on the instrumentation port. close runs under the state write lock and tears down the process
 * registration, the reader thread, the socket and the monitor thread.
 */
package com.torlelin.device.ios.xcautomation;

import com.torlelin.device.BaseDevice;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.ios.IosAppUtils;
import com.torlelin.device.ios.SimulatorApp;
import com.torlelin.device.ios.IosDeviceManager;
import com.torlelin.device.ios.RunnerProcesses;
import com.torlelin.device.ios.cleanup.DeviceCleanup;
import com.torlelin.device.ios.profile.NoWildcardAndNonPrefixedProfileAvailable;
import com.torlelin.device.ios.profile.ProvisioningProfiles;
import com.torlelin.device.ios.usbmux.FixedPortMuxConnection;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.iphone.CodeSignatureException;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.ThreadWaits;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public class XcAutomationRunner extends XCAutomationConnection {
    protected static final AtomicLong launchCounter = new AtomicLong(0);
    /**
     * These three settings are read once at class load; a non-numeric max.launch.count.palx makes
     * parseInt throw during class initialization.
     */
    private static final boolean traceEnabled = Boolean.parseBoolean(System.getProperty("trace.xcuitrunner", "false"));
    private static final boolean logEnabled = Boolean.parseBoolean(System.getProperty("log.xcuitrunner", "false"));
    private static final int maxLaunchCount = Integer.parseInt(System.getProperty("max.launch.count.palx", "64"));

    protected String version = null;

    private RunnerOutputReader outputReader;
    /**
     * Cleared by init and close, and set only by launchRunnerProcess.
     */
    private ProcessBuilder processBuilder = null;
    final int muxDeviceId;
    private final String ipaPath;

    public XcAutomationRunner(BaseDevice device, int muxDeviceId) {
        this(device, muxDeviceId, null);
    }

    /**
     * A null ipaPath selects the bundled ./bin/native/PaltielX.ipa and enables re-signing during
     * reinstall; an ipa at a given path is installed as-is.
     */
    public XcAutomationRunner(BaseDevice device, int muxDeviceId, String ipaPath) {
        super(device);
        this.muxDeviceId = muxDeviceId;
        this.ipaPath = ipaPath;
        init();
    }

    @Override
    protected String getClassName() {
        return "LocalIosXcAutomationImpl";
    }

    @Override
    protected void init() {
        // Clears the previous process builder before the base class runs its own initialization.
        processBuilder = null;
        super.init();
    }

    @Override
    protected void closeForcibly() {
        close();
    }

    @Override
    protected void startAutomation() {
        // Connects over usbmux to the fixed XCTEST port of the usbmux device given to the constructor.
        usbmuxClient = new FixedPortMuxConnection(device.getSerialNumber(), Port.XCTEST, Port.XCTEST.getPort(), muxDeviceId);
    }

    @Override
    public void initialize() {
        // After prepareAutomation, a live connection gets a launch_counter command with a 1000
        // timeout while commandLock is held. Only DeviceNeedsRecoveryException escapes; any other
        // failure is logged and ignored.
        IosDeviceManager.forDevice(deviceId).prepareAutomation();
        if (isAlive()) {
            try {
                commandLock.lock();
                String counterJson = "{\"command\":\"launch_counter\"}";
                sendCommand(1000, counterJson, commandCounter.incrementAndGet());
            }catch (DeviceNeedsRecoveryException ex) {
                throw ex;
            } catch (Throwable ex) {
                _log.warn("Could not verify launch_counter due to exception", ex);
            }finally{
                commandLock.unlock();
            }
        }
    }

    @Override
    protected void configureSession() {
        springboardBundle = IosDeviceManager.forDevice(deviceId).getFrontMostApp();
    }
    /**
     * The first attempt uses the installed bundle when versions match. A CodeSignatureException
     * from the runner leads to one forced reinstall and relaunch. Any other InternalException
     * leads to one relaunch with the same bundle. Errors from the second attempt propagate, and an
     * IOException is wrapped in RuntimeException.
     */
    @Override
    public String restartPaltiel() {
        refreshDeviceSession();
        Pair<String, String> bundlePathPair = selectPaltielApp(false);
        try {
            try {
                return launchRunnerProcess(bundlePathPair);
            } catch (CodeSignatureException ex) {
                bundlePathPair = selectPaltielApp(true);
                return launchRunnerProcess(bundlePathPair);
            } catch (InternalException ex) {
                return launchRunnerProcess(bundlePathPair);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private Pair<String, String> selectPaltielApp(boolean force) {
        String path = null;

        // Reads the bundle id and version from the ipa and finds installed apps whose executable
        // is XCTRunner or PaltielY; for each name the last match wins. It then compares the
        // matching app's version with the ipa's. Example: ipa version 5 against installed version
        // 4, or no installed app at all, forces a reinstall, while equal versions keep the
        // installed app and its bundle id.
        File ipa = ipaPath == null ? new File("./bin/native/PaltielX.ipa") : new File(ipaPath);
        final String[] bundleAndVersion = IosInstrumentation.readIpaInfo(ipa);
        String bundle = bundleAndVersion[0];
        String ipaVer = bundleAndVersion[1];
        List<SimulatorApp> apps = IosAppUtils.listApplications(this.deviceId, false);
        SimulatorApp paltielX = null;
        SimulatorApp paltielY = null;
        String paltielDevVer = null;
        String deviceBundle = null;
        for (SimulatorApp app : apps) {
            if (app.getBundleExecutable().equals("XCTRunner"))
                paltielX = app;
            if (app.getBundleExecutable().equals("PaltielY"))
                paltielY = app;
        }
        if (bundle.endsWith("PaltielY")) {
            if (paltielY != null) {
                paltielDevVer = paltielY.getBundleVersion();
                path = paltielY.getPath();
                deviceBundle = paltielY.getBundleId();
            }
        } else {
            if (paltielX != null) {
                paltielDevVer = paltielX.getBundleVersion();
                path = paltielX.getPath();
                deviceBundle = paltielX.getBundleId();
            }
        }
        _log.info("PaltielX version in installation folder is: " + ipaVer + ", from path " + ipa.getAbsolutePath());
        _log.info("PaltielX version on device " + this.deviceId + " is: " + (paltielDevVer == null ? " Not found" : paltielDevVer));
        // A null version on either side counts as a mismatch, so the returned path comes either
        // from the found app or from the reinstall.
        boolean versionMismatch = paltielDevVer == null || ipaVer == null ? true : !paltielDevVer.equals(ipaVer);
        if (versionMismatch || force) {
            // The XCTRunner app is uninstalled in preference to PaltielY, whichever bundle the ipa
            // holds.
            SimulatorApp paltiel = paltielX == null ? paltielY : paltielX;
            path = reinstallPaltiel(ipa, bundle, ipaVer, paltiel);
        } else {
            if (deviceBundle != null)
                bundle = deviceBundle;
        }
        _log.info("The version of PaltielX to run on device " + this.deviceId + " is " + ipaVer);
        return Pair.of(bundle, path);
    }

    private String reinstallPaltiel(File ipa, String bundle, String ipaVer, SimulatorApp paltiel) {
        // A missing ipa file throws INTERNAL_ERROR before anything is uninstalled.
        if (ipa != null && ipa.exists()) {
            if (paltiel != null) {
                // Uninstall failures are only traced, so installation still proceeds.
                try {
                    IosAppUtils.uninstallApplication(paltiel.getBundleId(), this.deviceId);
                } catch (Exception ex) {
                    _log.trace("Failed to uninstall paltielX", ex);
                }
            }
            File workingIpa = ipa;
            if (this.ipaPath == null) {
                try {
                    // Re-signing applies only to the bundled ipa. If no suitable profile exists,
                    // the fallback profile is used when allowed; otherwise that exception is
                    // rethrown unchanged. Other failures become INTERNAL_ERROR, but exceptions
                    // thrown inside the fallback branch itself are not wrapped.
                    workingIpa = ProvisioningProfiles.getInstance().findProfile(this.deviceId, true, bundle, true).resign(ipa, "PaltielX", true);
                } catch (NoWildcardAndNonPrefixedProfileAvailable ex) {
                    if (!ProvisioningProfiles.getInstance().isFallbackAllowed())
                        throw ex;
                    workingIpa = ProvisioningProfiles.getInstance().findFallbackProfile(this.deviceId, true, bundle).resign(ipa, "PaltielX", true);
                } catch (Exception ex) {
                    throw new InternalException(ex, "Unable to create PaltielX", InternalException.INTERNAL_ERROR);
                }
            }
            ProvisioningProfiles.verifyIpa(workingIpa.getPath(), device);
            ThreadWaits.sleep(1000L);
            _log.info("Installing PaltielX version " + ipaVer + " on device " + this.deviceId + ", from path " + workingIpa.getAbsolutePath());
            IosAppUtils.installApplication(workingIpa.getAbsolutePath(), this.deviceId);
            // Returns the installed path looked up by the ipa's bundle id.
            return IosAppUtils.getApplicationPath(this.deviceId, bundle);
        } else {
            throw new InternalException(null, "paltielX ipa is missing", InternalException.INTERNAL_ERROR);
        }
    }

    @SneakyThrows
    private String launchRunnerProcess(Pair<String, String> bundlePathPair) throws IOException {
        // Picks the darwin binary on macOS and the win32-x86 .exe elsewhere, and runs it with its
        // own directory as the working directory.
        File xcTestBase = new File("bin/native");
        File runner = null;
        File xcTestDir;
        if (Platform2.isOsx()) {
            xcTestDir = new File(xcTestBase, "darwin");
            runner = new File(xcTestDir, "xcuitest_runner");
        } else {
            xcTestDir = new File(xcTestBase, "win32-x86");
            runner = new File(xcTestDir, "xcuitest_runner.exe");
        }
        final String bundle = bundlePathPair.getLeft();
        final String runnerPath = bundlePathPair.getRight();
        // -U <udid> -b <bundleId> -r <runnerPath>
        this.processBuilder = new ProcessBuilder(runner.getAbsolutePath(), "-U", this.deviceId, "-b",
                bundle, "-r",
                runnerPath, "-s", "CB21BCC2-1922-4918-B888-533BFAD81417")
                .directory(xcTestDir.getAbsoluteFile()).redirectErrorStream(true);
        // command() exposes the builder's live argument list, so these flags are appended after
        // the fixed arguments.
        if (traceEnabled) {
            processBuilder.command().add("-d");
        }
        if (logEnabled) {
            processBuilder.command().add("-l");
        }
        // Stale runner processes are cleaned up before the new one starts and is registered under
        // this device id.
        RunnerProcesses.getInstance().cleanup();
        // The builder merges stderr into stdout, so the output reader sees both streams.
        Process p = processBuilder.start();
        RunnerProcesses.getInstance().register(this.deviceId, p);
        // The connection is marked alive as soon as the process starts, before the runner reports
        // start.
        this.setAlive(true);
        outputReader = new RunnerOutputReader(this, p.getInputStream());
        outputReader.start();

        int counter = 0;
        //120 times * 500 ms = 60 seconds
        while (!outputReader.started && counter++ < 120) {
            // An exit with securityError raises CodeSignatureException, which restartPaltiel
            // answers with a forced reinstall. An exit on a locked device raises
            // DEVICE_INTERACTION. Any other exit, or no start marker within the 60 seconds, raises
            // a Reboot recovery exception naming the bundle.
            if (outputReader.hasExited()) {
                if (outputReader.securityError) {
                    throw new CodeSignatureException(bundle);
                } else if (outputReader.deviceLocked) {
                    throw new InternalException(null, "Cannot start device control since the device is locked. Please unlock the device and try again.", InternalException.DEVICE_INTERACTION);
                }
                throw new DeviceNeedsRecoveryException(
                        DeviceNeedsRecoveryException.DeviceRecoveryMethod.Reboot,
                        "xcuitest_runner failed to start", bundlePathPair.getLeft()
                );
            }
            ThreadWaits.sleep(500L);
        }
        if (!outputReader.started) {
            throw new DeviceNeedsRecoveryException(
                    DeviceNeedsRecoveryException.DeviceRecoveryMethod.Reboot,
                    "xcuitest_runner failed to start", bundlePathPair.getLeft()
            );
        }

        // Returns the bundle id the runner was started with.
        return bundlePathPair.getLeft();
    }


    private void refreshDeviceSession() {
        IosDeviceManager.forDevice(deviceId).refreshSession();
    }

    @Override
    public int getMaxLaunchCounter() {  return maxLaunchCount; }

    @Override
    public String getDeviceModel() {
        // Returns the front-most app's bundle id and records it through setBundleId, which is the
        // value getCurrentBundleId in IosDevice relies on.
        String bundle = IosDeviceManager.forDevice(deviceId).getFrontMostApp();
        super.setBundleId(bundle);
        return bundle;
    }

    @Override
    public void close() {
        // All teardown runs under the state write lock. The output reader also calls close when it
        // sees the exit marker, so close can run on that reader's own thread; the stop request and
        // interrupt then target that thread, which breaks out of its loop right after.
        stateLock.writeLock().lock();
        try {
            DeviceCleanup.onClose(device);
            _log.info("XCAutomation " + this + " " + this.deviceId + " is closing.");
            processBuilder = null;
            this.setAlive(false);
            this.closed = true;
            RunnerProcesses.getInstance().unregister(this.deviceId);
            if (outputReader != null) {
                outputReader.requestStop();
                outputReader.interrupt();
            }
            if (paltielSocket != null) {
                IOUtils.closeQuietly(paltielSocket);
            }
            if (this.monitorThread != null && monitorThread.get() != null) {
                monitorThread.get().interrupt();
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    public boolean ping() {
        try {
            Pair<HttpResponse, String> response = sendRequest(5000, this.deviceId, "/ping");

            // Any 2xx status counts as alive; a timeout, connection error or other exception
            // returns false.
            return response.getKey().getStatusLine().getStatusCode() >= 200 && response.getKey().getStatusLine().getStatusCode() <= 299;
        } catch (Exception ex) {
            return false;
        }
    }

    @SneakyThrows
    private Pair<HttpResponse, String> sendRequest(int timeout, String udid, String path) {

            // Opened on the instrumentation port of the usbmux device; the timeout argument is used
            // only for the codec and the alarm.
            FixedPortMuxConnection instrumClient = new FixedPortMuxConnection(device.getSerialNumber(), Port.INSTRUMENTATION, Port.INSTRUMENTATION.getPort(), muxDeviceId);

            // Each request uses a fresh mux connection and client. The only registered scheme is
            // http, whose sockets come from ChunkCodec. Automatic retries are off, so a failed
            // request is not repeated.
            Registry<ConnectionSocketFactory> r = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", new ChunkCodec(this, instrumClient, timeout))
                    .build();

            HttpClient cli = HttpClientBuilder.create()
                    .disableAutomaticRetries()
                    .disableCookieManagement()
                    .setConnectionManager(new BasicHttpClientConnectionManager(r)).build();
            // The loopback host and instrumentation port form the request URI; the socket itself
            // is created by the registered ChunkCodec factory.
            URI commandURI = new URI("http://" + "127.0.0.1" + ":" + Port.INSTRUMENTATION.getPort() + path);
            HttpGet get = new HttpGet(commandURI);
            try {
                Future<?> alarm = null;
                HttpResponse response = null;
                if (Platform2.isOsx()) {
                    // On macOS, an alarm with the same timeout is armed around execute and
                    // cancelled once execute returns.
                    alarm = TaskExecutor.getInstance().setAlarm(timeout);
                    response = cli.execute(get);
                    alarm.cancel(true);
                } else {
                    response = cli.execute(get);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                // Only the first line of the body is read. The client is closed in finally, so
                // callers should use only the status line and this string.
                String responseString = reader.readLine();
                return new ImmutablePair<>(response, responseString);
            } finally {
                HttpClientUtils.closeQuietly(cli);
            }

    }
}
