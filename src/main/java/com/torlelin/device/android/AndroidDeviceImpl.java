/*
 * Adapts a ddmlib IDevice to the AndroidDevice interface, mostly by passing calls straight
 * through. The sync, screenshot, shell, forward and file-transfer calls turn any exception into an
 * InternalException tagged DEVICE_INTERACTION, with a message that names the device serial. Shell
 * output is gathered in memory and decoded as UTF-8. Input events are captured by running getevent
 * into an InputEventReceiver kept in a field, so startEventCapture must run before
 * readEventOutput, which stops the capture and returns what was gathered.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.SyncService;
import com.torlelin.device.InputEventReceiver;
import com.torlelin.image.agent.InternalException;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper class for the {@link IDevice} class.
 */
public class AndroidDeviceImpl implements AndroidDevice {
    // The wrapped object.
    private final IDevice idevice;
    /**
     * Set by each startEventCapture call and read by readEventOutput; a new capture replaces the
     * previous receiver.
     */
    private InputEventReceiver eventCapture;

    public AndroidDeviceImpl(IDevice device) {
        super();
        this.idevice = device;
    }

    @Override
    public IDevice getIDevice() {
        return idevice;
    }

    @Override
    public String getDeviceSerialNumber() {
        return idevice.getSerialNumber();
    }

    /**
     * Returns the same value as getDeviceSerialNumber.
     */
    @Override
    public String getSerialNumber() {
        return idevice.getSerialNumber();
    }

    @Override
    @Deprecated
    public Map<String, String> getProperties() {
        return idevice.getProperties();
    }

    @Override
    public String getProperty(String name) {
        return idevice.getProperty(name);
    }

    @Override
    public boolean isOnline() {
        return idevice.isOnline();
    }

    @Override
    public boolean isEmulator() {
        return idevice.isEmulator();
    }

    @Override
    public boolean isOffline() {
        return idevice.isOffline();
    }

    /**
     * Checked and unchecked failures alike are caught and rethrown as InternalException with the
     * original as the cause; the screenshot, shell, forward and file-transfer methods below follow
     * the same pattern.
     */
    @Override
    public SyncService getSyncService() {
        try {
            return idevice.getSyncService();
        } catch (Exception e) {
            throw new InternalException(e, "device " + idevice.getSerialNumber() + " failed to open sync", InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public byte[] getScreenshot() {
        try {
            // Only the byte array of the ddmlib raw image is returned, so callers do not get its
            // width, height or pixel format fields.
            return idevice.getScreenshot().data;
        } catch (Exception e) {
            throw new InternalException(e, "device " + idevice.getSerialNumber() + " failed to take a screenshot", InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public String executeShell(String cmd, long timeoutMillis) {
        // The receiver writes every output chunk into this buffer, and the buffer is decoded only
        // once the command returns, so a multi-byte UTF-8 character split across chunks still
        // decodes correctly.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            idevice.executeShellCommand(cmd, new ShellOutputStreamReceiver(os), timeoutMillis, TimeUnit.MILLISECONDS);
            return new String(os.toByteArray(), "UTF-8");
        } catch (Exception e) {
            throw new InternalException(e, "device " + idevice.getSerialNumber() + " failed to executeShellCommand " + cmd, InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public void createForward(int localPort, int remotePort) {
        try {
            idevice.createForward(localPort, remotePort);
        } catch (Exception e) {
            throw new InternalException(e, "device " + idevice.getSerialNumber() + " failed to forward " + localPort + " to " + remotePort + "", InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public void removeForward(int localPort, int remotePort) {
        try {
            idevice.removeForward(localPort, remotePort);
        } catch (Exception e) {
            throw new InternalException(e, "device " + idevice.getSerialNumber() + " failed to remove forward " + localPort + "", InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public void pushFile(String local, String remote) {
        try {
            idevice.pushFile(local, remote);
        } catch (Exception e) {
            throw new InternalException(e, "device " + idevice.getSerialNumber() + " failed to push " + local + "", InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public void pullFile(String remote, String local) {
        try {
            idevice.pullFile(remote, local);
        } catch (Exception e) {
            throw new InternalException(e, "device " + idevice.getSerialNumber() + " failed to pull " + remote + "", InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public void startEventCapture() {
        // The lock on this instance is held for the whole executeShellCommand call;
        // readEventOutput locks the receiver instead, so this lock does not block it.
        synchronized (this) {
            eventCapture = new InputEventReceiver(true);
            try {
                // A time-to-output limit of 0 lets getevent keep running with no deadline until
                // the receiver reports itself cancelled.
                idevice.executeShellCommand("getevent", eventCapture, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public String readEventOutput() {
        // Marks the receiver cancelled before taking its buffer, so the running getevent command
        // is asked to stop and the events gathered so far are returned.
        synchronized (eventCapture) {
            eventCapture.setCancelled(true);
            return eventCapture.getBuffer();
        }
    }
}
