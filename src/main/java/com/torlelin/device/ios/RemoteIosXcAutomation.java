/*
 * Runs an XC automation connection to an iOS device attached to a remote agent, which is addressed
 * by the "ip:port" string from getRemoteAgent. The constructor creates a service client and runs
 * init. After the parent's setup, init starts an XcConnectionMonitor thread that polls the service
 * and marks the connection dead when the connection is reported unavailable. startAutomation
 * routes the usbmux client through sockets aimed at the agent. close asks the agent to close the
 * XC connection, and uses the forced call when requested and the agent's registered version allows
 * it. ping, checkDeviceStable and ensureXcConnection call the service field directly, so they
 * depend on it having been set.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.device.ios.xcautomation.XCAutomationConnection;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.iphone.iosbridge.IosBridgeConnection;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RemoteIosXcAutomation extends XCAutomationConnection {


    static final Logger log = Logger.getLogger(RemoteIosXcAutomation.class);
    private String appPath = null;
    private Thread connectionMonitor;
    static int pollIntervalSeconds = 10;
    /**
     * Public and read directly by XcConnectionMonitor from its own thread. close replaces it with
     * a new client.
     */
    public IosDevicesService service = null;
    protected DeviceInfo deviceInfo;


    /**
     * DeviceNeedsRecoveryException is rethrown. Any other failure is logged and the client closed,
     * and the constructor then returns normally.
     */
    RemoteIosXcAutomation(DeviceInfo deviceInfo) {
        super(deviceInfo);
        this.deviceInfo = deviceInfo;
        try {
            log.info("Starting restart PaltielX process...");
            String[] split = deviceInfo.getRemoteAgent().split(":");
            int port = Integer.parseInt(split[1]);
            String ip = split[0];
            service = AgentManagementClientFactory.createIosService(ip, port, 30000, deviceInfo.isAgentSecured());
            init();
        } catch (DeviceNeedsRecoveryException e){
            throw e;
        } catch (Exception e) {
            log.warn("could not create remote XC connection to device: " + deviceInfo.getSerialNumber(), e);
            if (service != null) {
                AgentManagementClientFactory.closeClient(service);
            }
        }

    }

    /**
     * The monitor starts only after super.init() returns, so it does not start if that call
     * throws.
     */
    @Override
    protected void init() {
        super.init();
        startMonitor();
    }

    /**
     * The remote check runs only when the registry reports that the agent has the required
     * version. Otherwise it is skipped with a warning.
     */
    @Override
    public void checkDeviceStable()
    {
        if (AgentRegistry.getInstance().hasAgentVersion(deviceInfo.getRemoteAgent(), "10.8")){
            service.verifyDeviceStable(deviceInfo.getSerialNumber());
        } else{
            log.warn("Cloud agent version does not support 'verifyDeviceStable'. Skipping the check..");
        }
    }

    /**
     * The usbmux client is an IosBridgeConnection to the XCTEST port on the agent host. Its
     * sockets come from a factory bound to that agent and its secured flag.
     */
    @Override
    protected void startAutomation() {
        String[] split = deviceInfo.getRemoteAgent().split(":");
        String ip = split[0];
        int port = Integer.parseInt(split[1]);

        AgentTargetedSocketFactory agentTargetedSocketFactory = new AgentTargetedSocketFactory(ip,
                port, deviceInfo.isAgentSecured());
        usbmuxClient = new IosBridgeConnection(deviceInfo.getSerialNumber(), Port.XCTEST, ip, Port.XCTEST.getPort(), agentTargetedSocketFactory);
    }

    @Override
    protected String getClassName() {
        return "RemoteIosXcAutomationImpl";
    }



    /**
     * Uses its own client, which shadows the field and is always closed in finally. If the call
     * fails, springboardBundle keeps its previous value.
     */
    @Override
    protected void configureSession() {
        IosDevicesService service = null;
        try {
            String[] split = deviceInfo.getRemoteAgent().split(":");
            int port = Integer.parseInt(split[1]);
            String ip = split[0];
            service = AgentManagementClientFactory.createIosService(ip, port, 120000, deviceInfo.isAgentSecured());
            springboardBundle = service.getCurrentFrontMostApp(deviceInfo.getSerialNumber());
        } catch (Exception e) {
            _log.warn("Failure. Could not get last frontmost app from " + deviceInfo, e);
        } finally {
            if (service != null) {
                AgentManagementClientFactory.closeClient(service);
            }
        }

    }

    /**
     * If the agent reports no live XC connection, the first cloud server is asked to make sure the
     * device is initialized. Either way the connection is marked alive and null is returned.
     */
    @Override
    public String ensureXcConnection() {
        log.info("Starting restart PaltielX process...");
        boolean isClientConnectionAlive = service.isXCConnectionAvailable(deviceInfo.getSerialNumber());
        log.info("Is remote XC Connection alive: " + isClientConnectionAlive);
        if (!isClientConnectionAlive) {
            String serverName = CloudServerManager.getInstance().getFirstServerName();
            CloudServerManager.getInstance().getServer(serverName).makeSureIosDeviceInitialized(deviceInfo.getSerialNumber());
            log.info("Created remote XC connection to device: " + deviceInfo.getSerialNumber());
        }
        setAlive(true);
        return null;
    }

    /**
     * Returns the identifier of the current front-most app and stores it as the bundle id. With no
     * service, both are the empty string.
     */
    @Override
    public String getDeviceModel() {
        String currentFrontApp = "";
        if (service != null) {
            currentFrontApp = service.getCurrentFrontMostApp(deviceId);
        }
        super.setBundleId(currentFrontApp);
        return currentFrontApp;
    }

    /**
     * Both close paths share close(boolean), which differs only in which remote close call it
     * makes.
     */
    @Override
    protected void closeForcibly() {
        close(true);
    }

    @Override
    public void close() {
        close(false);
    }

    /**
     * Creates a fresh client and stores it in the service field, so the monitor and ping use it
     * afterward. The client is closed only when the remote close fails.
     */
    private void close(boolean forcibly) {
        stateLock.writeLock().lock();
        try {
            log.info("Closing XC connection to device: " + deviceId);
            setAlive(false);
            closed = true;
            try {
                String[] split = deviceInfo.getRemoteAgent().split(":");
                int port = Integer.parseInt(split[1]);
                String ip = split[0];
                log.info("Closing remote XC connection to device: " + deviceInfo.getSerialNumber());
                service = AgentManagementClientFactory.createIosService(ip, port, 30000, deviceInfo.isAgentSecured());
                if (forcibly){
                    if (AgentRegistry.getInstance().hasAgentVersion(deviceInfo.getRemoteAgent(), "10.8")){
                        service.closeXCConnectionForcibly(deviceInfo.getSerialNumber());
                    }else{
                        log.warn("Cloud agent version does not support 'closeXCConnectionForcibly'. Calling 'closeXCConnection' instead.");
                        service.closeXCConnection(deviceInfo.getSerialNumber());
                    }
                }else{
                    service.closeXCConnection(deviceInfo.getSerialNumber());
                }
            } catch (Exception e) {
                log.warn("Could not close remote XC connection to device: " + deviceInfo.getSerialNumber(), e);
                if (service != null) {
                    AgentManagementClientFactory.closeClient(service);
                }
            }
            // The socket is closed quietly whether or not the remote close succeeded.
            if (paltielSocket != null) {
                IOUtils.closeQuietly(paltielSocket);
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * A new monitor thread starts on each init call.
     */
    protected void startMonitor() {
        connectionMonitor = new XcConnectionMonitor(this, "Monitor iOS XC connection: " + deviceId);
        connectionMonitor.start();
    }

    @Override
    public boolean ping() {
        return service.isXCConnectionAvailable(deviceInfo.getSerialNumber());
    }

}
