/*
 * Sets up and tears down an instruments-based UI automation session on an iOS device attached to a
 * remote host agent. The agent is addressed by the "ip:port" string from getRemoteAgent. init
 * first asks the agent for a cached instruments connection. If there is none, it builds the script
 * with device properties, uploads the app and asks the agent to open a new connection. It then
 * starts an InstrumentsMessagePoller thread that shares this object's service, closed flag and
 * lock, and starts the session. close and reconnect hold the state write lock. reconnect resets
 * closed and reruns init, so the poller, monitor and listener are rebuilt each time.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceOpenProgress;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.image.agent.iphone.iosbridge.IosDevice;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class IosInstrumentsConnection extends IosUiAutomation {

    /**
     * Package-visible so the poller and monitor threads log under this class.
     */
    static Logger _log = Logger.getLogger(IosInstrumentsConnection.class);
    /**
     * Null until init creates it. The poller and UiAutomationMonitor read it from their own
     * threads.
     */
    IosDevicesService service = null;

    /**
     * Object the poller waits on with a 50 ms timeout; a notify on it wakes the poller early.
     */
    final Object lock = new Object();
    private String appPath;
    private Thread monitorThread;
    /**
     * Seconds between checks in UiAutomationMonitor. It is static, so it applies to every
     * connection.
     */
    static int pollIntervalSeconds = 10;
    private InstrumentsMessagePoller poller;

    /**
     * If init throws a RuntimeException, close runs on the partly built connection before the
     * exception is rethrown. That stops any poller already started and releases any client.
     */
    IosInstrumentsConnection(DeviceInfo deviceInfo,
                             IosDevice iosDevice, DeviceGenericInfo generic) {
        super(deviceInfo, iosDevice);
        version = generic.getVersion();
        try {
            init();
        } catch (RuntimeException e) {
            _log.info("Could not init instruments connection to " + deviceId
                    + ", closing.");
            close();
            throw e;
        }
    }

    /**
     * Progress steps are reported per stage, and each failure path reports Failure before
     * throwing. When the agent holds a cached connection, the script, upload and create steps are
     * skipped.
     */
    private void init() {
        String instrumentsString = null;
        String jsContent;
        Device device = DeviceManager.getInstance().getDeviceBySerial(deviceInfo.getSerialNumber());
        device.getConnectionInfo().startStep("\t3.4.3 Get cached instruments connection");
        boolean cachedConnectionFound;
        try {
            // For example, "agenthost:8080" gives ip "agenthost" and port 8080. A value without a
            // port makes split[1] throw, which the catch below treats as a failed lookup.
            String[] split = deviceInfo.getRemoteAgent().split(":");
            String ip = split[0];
            int port = Integer.parseInt(split[1]);
            _log.info("Try to get cached connection from cloud agent.");
            service = AgentManagementClientFactory.createIosService(ip, port, 30000, deviceInfo.isAgentSecured());
            cachedConnectionFound = service.getCachedInstrumentsConnection(deviceInfo.getSerialNumber());
            DeviceOpenProgress.reportStatus(device, "Device Host Machine Connectivity", "Success");
        } catch (Exception e) {
            // Only a refused connection is fatal here. Any other failure closes the client and
            // falls through to creating a new connection.
            if (e.getMessage()!= null && e.getMessage().contains("Connection refused: connect")) {
                DeviceOpenProgress.reportStatus(device, "Device Host Machine Connectivity", "Failure");
                throw e;
            }
            _log.warn("could not get cached connection to device " + deviceInfo.getRemoteAgent(), e);
            if (service != null) {
                AgentManagementClientFactory.closeClient(service);
            }
            cachedConnectionFound = false;
        }
        if (cachedConnectionFound){
            DeviceOpenProgress.reportStatus(device, "\t3.4.3 Get cached instruments connection", "Success");
        }else{
            DeviceOpenProgress.reportStatus(device, "\t3.4.3 Get cached instruments connection", "Failure");
            try {
                // A file under bin/native takes precedence over the copy bundled on the classpath.
                File jsFile = new File("bin/native/hidsupport2.js");
                if (!jsFile.exists()) {
                    jsContent = readResource("/com/torlelin/device/ios/hidsupport2.js");
                } else {
                    jsContent = FileUtils.readFileToString(jsFile);
                }
                // instrumentsString now holds the script with the device properties added.
                // jsContent is reused below for a different value.
                instrumentsString = injectDeviceProperties(jsContent);
            } catch (IOException e) {
                throw new RuntimeException("Could not read JS content.");
            }
            _log.info("init hidsupport script");

            try {
                device.getConnectionInfo().startStep("\t3.4.4 Paltiel Uploaded to Device Host Machine");
                // jsContent is reassigned to the app identifier that uploadApp returns. uploadApp
                // also sets appPath, and both values go to createInstrumentsConnection.
                jsContent = uploadApp();
                if (jsContent == null) {
                    throw new Exception("Upload paltiel failed");
                }
                DeviceOpenProgress.reportStatus(device, "\t3.4.4 Paltiel Uploaded to Device Host Machine", "Success");
            } catch (Exception e) {
                if (e.getMessage() != null && e.getMessage().contains("Connection refused: connect")) {
                    DeviceOpenProgress.reportStatus(device, "Device Host Machine Connectivity", "Failure", e);
                }
                DeviceOpenProgress.reportStatus(device, "\t3.4.4 Paltiel Uploaded to Device Host Machine", "Failure", e);
                // Only the message survives in the rethrown exception; the cause itself was passed
                // to the progress report above.
                throw new RuntimeException(e.getMessage());
            }
            try {
                device.getConnectionInfo().startStep("\t3.4.5 Instruments Connection Established");
                String[] split = deviceInfo.getRemoteAgent().split(":");
                String ip = split[0];
                int port = Integer.parseInt(split[1]);
                _log.info("create ios service on the cloud device");
                // A new client is created here because the lookup's client may have been closed in
                // the catch above.
                service = AgentManagementClientFactory.createIosService(ip, port, 30000, deviceInfo.isAgentSecured());
                _log.info("open connection to the ios cloud device");
                service.createInstrumentsConnection(appPath, deviceInfo.getSerialNumber(), instrumentsString, jsContent);


                DeviceOpenProgress.reportStatus(device, "\t3.4.5 Instruments Connection Established", "Success");
            } catch (Exception e) {
                if (e.getMessage() != null && e.getMessage().contains("Connection refused: connect")) {
                    DeviceOpenProgress.reportStatus(device, "Device Host Machine Connectivity", "Failure", e);
                }
                DeviceOpenProgress.reportStatus(device, "\t3.4.5 Instruments Connection Established", "Failure", e);
                _log.error("could not connect to device on " + deviceInfo.getRemoteAgent(), e);
                if (service != null) {
                    AgentManagementClientFactory.closeClient(service);
                }
                throw new RuntimeException("Could not create connection to device");
            }
        }
        // The poller starts on both paths, before startSession, so it is already reading output
        // while the session starts.
        poller = new InstrumentsMessagePoller(this);
        Thread t = new Thread(poller);
        t.setName("Inst. conn. " + deviceId);
        t.start();

        // started is true only when this call created a new connection. It is false when a cached
        // one was found.
        boolean started = !cachedConnectionFound;
        try {
            startSession(started, true);
        } finally {


            // This runs even if startSession throws, so a connection that is not alive afterward
            // is closed before the exception propagates.
            if (!isAlive()) {
                _log.warn("Closing inst. connection because it seems to be be dead.");
                close();
            }

        }

    }

    /**
     * Returns null when init never created a service client.
     */
    @Override
    public String getFrontMostApp() {
        if (service != null) {
            return service.getCurrentFrontMostApp(deviceId);
        } else {
            return null;
        }
    }

    @Override
    protected void reinstallMayfly() {
        IosDeviceUtils.runMayfly(deviceInfo);

    }

    /**
     * Reads the app identifier from the bundled .ipa under bin/native and uploads the file to the
     * agent host. The remote path the upload returns is stored in appPath, and the method returns
     * the identifier, not the path. An UncheckedIOException from the upload becomes a
     * RuntimeException carrying its message.
     */
    protected String uploadApp() {
        String[] split = deviceInfo.getRemoteAgent().split(":");
        String ip = split[0];
        int port = Integer.parseInt(split[1]);
        File app = new File("bin/native/Paltiel.ipa");
        String instrumentsString = IosInstrumentation.getAppIdentifier(app);
        UploadFileLogic uploadFileLogic = new UploadFileLogic(app, ip, port, 300000L, deviceInfo.isAgentSecured());
        _log.info("Install application on remote cloud device");
        try {
            appPath = uploadFileLogic.upload();
        } catch (java.io.UncheckedIOException e) {
            throw new RuntimeException("Could not upload ipa file to remote host: " + e.getMessage());
        }
        _log.info("Done. Uploaded application on remote cloud device");
        return instrumentsString;
    }

    /**
     * Requires service to have been set by init.
     */
    @Override
    public void resetDevice() {
        service.sendHome(deviceInfo.getSerialNumber());

    }

    /**
     * Failures are only logged, so reconnect can go on even when the agent cannot be reached.
     */
    protected void closeInstrumentsOnServer() {
        try {
            _log.info("Closing UIAutomation on server");
            if(service != null) {
                service.closeInstrumentsConnection(deviceId);
            }
        } catch (Exception e) {
            _log.warn("Cannot close instrument connection on device" + deviceId);
        }
    }

    /**
     * Sets the alive flag false and the closed flag true first, so the poller's loop condition
     * fails. It then stops the poller, releases the client, increments commandCounter and
     * interrupts the monitor thread. The service field itself is not cleared.
     */
    @Override
    public void close() {
        stateLock.writeLock().lock();
        try {

            _log.info("UIAutomation " + this + " " + deviceId + " is closing.");
            setAlive(false);
            closed = true;
            if (outputListener != null) {
                outputListener.setClosed(true);
            }
            if (poller != null) {
                poller.stop();
            }

            if (service != null) {
                AgentManagementClientFactory.closeClient(service);
            }

            if (commandCounter != null) {
                commandCounter.incrementAndGet();
            }
            if (this.monitorThread != null) {
                try {
                    this.monitorThread.interrupt();
                } catch (Exception e) {
                    _log.info("Cannot interrupt monitor iOS Automation thread");
                }
            }

            _log.info(this + " " + deviceId + " is closing.");
        } finally {
            stateLock.writeLock().unlock();
        }
    }


    /**
     * Local state is closed first, then the agent is asked to drop its connection. A fresh output
     * listener replaces the one that close marked as closed. closed must be reset before init;
     * otherwise the new poller's loop condition fails at once. A failed init closes again and
     * rethrows.
     */
    @Override
    protected void reconnect(boolean bySession) {
        stateLock.writeLock().lock();
        try {
            _log.info("Reinit of instruments connection to " + deviceId);
            close();
            closeInstrumentsOnServer();
            outputListener = new InstrumentsOutputListener(this);

            try {
                closed = false;
                init();

                // A saved quality value above -1 is reapplied to the new session.
                if (savedQuality > -1) {
                    setSavedQuality(savedQuality);
                }

            } catch (RuntimeException e) {
                _log.info("Could not reinit instruments connection to "
                        + deviceId + ", closing.");
                close();
                throw e;
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * Each call starts a new monitor thread; close interrupts only the most recent one.
     */
    @Override
    protected void startMonitor() {
        monitorThread = new UiAutomationMonitor(this, "Monitor iOS UIAutomation: " + deviceId);
        monitorThread.start();
    }
}
