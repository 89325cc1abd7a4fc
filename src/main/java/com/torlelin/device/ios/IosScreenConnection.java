/*
 * Bridges one iOS device to the screenshot supplier, acting as sink, source and connection for
 * IosScreenshotSupplier at once. Four device properties are read once at construction and handed
 * out through the ScreenSource getters. A rate tracker for the device supplies the refresh period
 * and records frame timestamps. connect must run before getVersion, openSocket or close has
 * anything to work with. Images are forwarded to the owner's listener, and flush unregisters the
 * device so the next getInstance builds a new supplier.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.IosScreenClient;
import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceSetting;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.Socket;

class IosScreenConnection implements ScreenSink, ScreenSource, ValeriaConnection {

    public IosScreenConnection(IosScreenshotSupplier owner, DeviceInfo deviceInfo) {
        this.owner = owner;
        this.deviceInfo = deviceInfo;
        // Device looked up by serial number; its properties and connection report are used
        // throughout.
        this.settings = DeviceManager.getInstance().getDeviceBySerial(deviceInfo.getSerialNumber());
        // The rate tracker starts from the remote default for the iOS image rate, which must parse
        // as an int.
        this.frameTimer = new ImageRateTracker(Integer.parseInt(DeviceSetting.IMAGE_RATE_IOS.getRemoteDefault()), this.settings);
        this.retriesInTransition = this.settings.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_RETRIES_IN_TRANSITION);
        this.transitionThreshold = this.settings.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_TRANSITION_THRESHOLD);
        // Narrowed to a byte, so values over 127 wrap, e.g. 200 becomes -56.
        this.windowSize = (byte) this.settings.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_WINDOW_SIZE);
        this.absorbFrameTimeout = this.settings.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_ABSORB_FRAME_TIMEOUT);
    }

    /**
     * started, finished and error report the same step label, so one step is opened and then
     * closed as either success or failure.
     */
    public void started() {
        this.settings.getConnectionInfo().reportStarted("\t3.4.7 Screen Server Started");
    }

    public void finished() {
        this.settings.getConnectionInfo().reportFinished("\t3.4.7 Screen Server Started", "Success");
    }

    public void error(Exception e) {
        this.settings.getConnectionInfo().reportFailure("\t3.4.7 Screen Server Started", "Failure", e);
    }

    @Override
    public void pushBytes(byte[] data) {

    }

    @Override
    public void pushImage(BufferedImage img) {
        // Images are discarded until the owner has a listener.
        if (owner.listener != null)
            owner.listener.newScreen(img);
    }

    @Override
    public void flush() {
        // Uses the same class lock as getInstance, so removal cannot interleave with a lookup.
        synchronized (IosScreenshotSupplier.class) {
            IosScreenshotSupplier.instances.remove(this.deviceInfo);
        }
    }

    @Override
    public long getRefreshPeriod() {
        return this.frameTimer.get();
    }

    @Override
    public int getScaleX() {
        return this.retriesInTransition;
    }

    @Override
    public int getScaleY() {
        return this.transitionThreshold;
    }

    @Override
    public byte getImageFormat() {
        return this.windowSize;
    }

    @Override
    public int getRequestLength() {
        return this.absorbFrameTimeout;
    }

    @Override
    public String getDeviceSerialNumber() {
        return deviceInfo.getSerialNumber();
    }

    @Override
    public void setFrameId(long timestamp) {
        this.frameTimer.set(timestamp);
    }

    @Override
    public boolean isByteStreamMode() {
        return false;
    }

    @Override
    public void connect(String host, int port) {
        // The client and the socket factory both use the same host, port and secured flag of the
        // device.
        this.screenClient = new IosScreenClient(port, host, this.deviceInfo.getSerialNumber(), 3,
                this.deviceInfo.isAgentSecured());
        this.socketFactory = new AgentTargetedSocketFactory(host, port, this.deviceInfo.isAgentSecured());
    }

    @Override
    public String getVersion() {
        // The version string is the JSON metadata of one sliced image fetched from the client, or
        // null when none arrives.
        final IosSlicedImage oneSlicedImage = this.screenClient.getOneSlicedImage();
        if (oneSlicedImage != null) {
            return oneSlicedImage.getJsonMetadata();
        } else
            return null;
    }

    @Override
    public void close() {
        // A connection that never connected has no client, so closing it does nothing.
        if (this.screenClient != null) {
            this.screenClient.close();
        }
    }

    @Override
    public Socket openSocket(String host, int port) throws IOException {
        // Uses the factory created in connect; the host and port given here are passed on to it.
        return this.socketFactory.createSocket(host, port);
    }

    private DeviceInfo deviceInfo;
    private Device settings;
    private ImageRateTracker frameTimer;
    private final int retriesInTransition;
    private final int transitionThreshold;
    private final byte windowSize;
    private final int absorbFrameTimeout;

    /**
     * Null until connect.
     */
    private IosScreenClient screenClient;
    private AgentTargetedSocketFactory socketFactory;
    final IosScreenshotSupplier owner;

}
