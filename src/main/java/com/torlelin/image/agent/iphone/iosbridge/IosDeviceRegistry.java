/*
 * Keeps the agent's iOS device list and reacts to usbmux attach and detach events and to cloud
 * server device events. It forwards connections and disconnections to DeviceManager's bridge
 * listeners and to DeviceManager itself. Building the single instance starts a local usbmux client
 * when auto-update is on, registers a cloud listener, and hands that listener to
 * notifyExistingServers on a background thread. A reconnected device is merged into the entry with
 * the same serial, so the bridges cached on that entry stay with it.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.IosBridgeListener;
import com.torlelin.device.ios.usbmux.MuxConnection;
import com.torlelin.device.ios.usbmux.UsbMuxClient;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.utils.Lazy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Singleton holding the locally known iOS devices and the open mux bridges; the device list is a
 * plain ArrayList with no locking here, the bridge list is copy-on-write since devices change it under
 * their own locks.
 */
public class IosDeviceRegistry {

    private static final Logger _log = Logger.getLogger(IosDeviceRegistry.class);
    private static final Lazy<IosDeviceRegistry> instanceHolder =
            Lazy.of(IosDeviceRegistry::new);
    private UsbMuxClient muxConnection;
    private final List<UsbMuxClient> muxConnections = new CopyOnWriteArrayList<>();

    final ArrayList<IosDevice> devices = new ArrayList<>();
    private final List<MuxConnection> bridges = new CopyOnWriteArrayList<>();


    public static IosDeviceRegistry getInstance() {
        return instanceHolder.get();
    }

    void handleDeviceConnected(IosDevice device) {
        // Serials are compared ignoring case here, while the serial lookups further down compare
        // them exactly.
        Boolean found = false;
        for (IosDevice registered : devices) {
            if (registered.getSerialNumber().equalsIgnoreCase(device.getSerialNumber())) {
                found = true;
                String hostName = device.getHostAndPort();
                if (hostName.isEmpty())
                    registered.setHost(null, 0, false);
                else {
                    String[] r = hostName.split(":");
                    registered.setHost(r[0], Integer.parseInt(r[1]), device.isSecure());
                }
                registered.setDeviceId(device.getDeviceId());
                // From here on, the existing entry is the one marked connected and reported, so
                // listeners see the instance that owns any cached bridges.
                device = registered;
                break;
            }
        }
        device.setConnected(true);
        if (!found) {
            getInstance().getDevices().add(device);
        }
        _log.debug("Notification device connect: " + device.getSerialNumber());
        for (IosBridgeListener iosBridgeListener : DeviceManager
                .getInstance().getBridgeListeners()) {
            _log.debug("Notify on iOS device connect");
            iosBridgeListener.iosDeviceConnected(device);
        }
        DeviceManager.getInstance().notifyIosDeviceConnected(device);
    }


    void handleDeviceDisconnected(IosDevice device) {
        if (device == null) {
            _log.warn("Could not process \"DISCONNECTED\" message - device not found.");
            return;
        }
        // The device stays in the list; removing it after these notifications is left to the
        // caller.
        device.setConnected(false);
        for (IosBridgeListener iosBridgeListener : DeviceManager
                .getInstance().getBridgeListeners()) {
            iosBridgeListener.iosDeviceDisconnected(device);
        }
        DeviceManager.getInstance().notifyIosDeviceDisconnected(device);
    }


    final IosDevice findDevice(int arg, String host, int port) {
        // The built key always contains ":", so a device with no host, which reports an empty
        // host-and-port, never matches.
        String hostPort = host + ":" + port;
        IosDevice result = null;
        for (IosDevice iDev : devices) {
            if (hostPort.equals(iDev.getHostAndPort()) && iDev.getDeviceId() == arg) {
                result = iDev;
                break;
            }
        }
        return result;
    }

    private IosDeviceRegistry() {
        try {
            // A failure here is only logged and leaves muxConnection null, which close() checks
            // for.
            if(StudioConfig.autoUpdate) {
                muxConnection = new UsbMuxClient(new MuxEventHandler(this, false));
            }
        } catch (Exception e) {
            _log.error("could not create local IOS connections handler", e);
        }
        IosDeviceListener listener = new IosDeviceListener(this);
        CloudServerManager.getInstance().addListener(listener);
        // The listener handoff runs on its own thread, so construction does not wait for it.
        new Thread(new ListenerRegistrar(this, listener)).start();
    }

    void markRemoteDeviceOffline(DeviceInfo deviceInfo) {
        Device device = null;
        List list = DeviceManager.getInstance().getDevices();
        for (Device aList : (List<Device>) list) {
            if (aList.getDeviceInfo().getDeviceType().equals(DeviceType.IOS) ||
                    aList.getDeviceInfo().getDeviceType().equals(DeviceType.IOS_APP)) {
                String remoteIdentifer = aList.getDeviceInfo().getSerialNumber();
                // Only a remote IOS or IOS_APP device with an exactly equal serial is taken. The
                // first match is closed and set Offline; no match does nothing.
                if (aList.getDeviceInfo().isRemote() && deviceInfo.getSerialNumber().equals(remoteIdentifer)) {
                    device = aList;
                    break;
                }
            }
        }
        if (device != null) {
            device.close();
            device.setDeviceStatus(DeviceStatus.Offline);
        }
    }

    final void markDeviceOpen(DeviceInfo deviceInfo) {
        Device device = null;
        List list = DeviceManager.getInstance().getDevices();
        for (Device aList : (List<Device>) list) {
            // Unlike the offline case, any IOS_APP device qualifies here whether remote or not,
            // while an IOS device must be remote.
            if ((aList.getDeviceInfo().isRemote() && aList.getDeviceInfo().getDeviceType().equals(DeviceType.IOS)) ||
                    aList.getDeviceInfo().getDeviceType().equals(DeviceType.IOS_APP)) {
                String remoteIdentifer = aList.getDeviceInfo().getSerialNumber();
                if (deviceInfo.getSerialNumber().equals(remoteIdentifer)) {
                    device = aList;
                    break;
                }
            }
        }
        if (device != null) {
            // The matched device is flagged as ignored, then shown as Open if its window is
            // visible and as Ready otherwise.
            device.getDeviceInfo().setIgnored(true);
            if (device.isWindowVisible()) {
                device.setDeviceStatus(DeviceStatus.Open);
            } else {
                device.setDeviceStatus(DeviceStatus.Ready);
            }
        }
    }

    /**
     * Returns the live list itself, and MuxEventHandler removes from it and clears it directly.
     */
    public List<IosDevice> getDevices() {
        return devices;
    }

    public List<MuxConnection> getBridges() {
        return bridges;
    }

    /**
     * Matches the serial exactly and case-sensitively, and returns -1 when no device has that
     * serial.
     */
    int getDeviceIdBySerial(String serial) {
        for (IosDevice e : devices) {
            if (e.getSerialNumber().equals(serial))
                return e.getDeviceId();
        }
        return -1;
    }

    public IosDevice findDeviceBySerial(String serial) {
        for (IosDevice e : devices) {
            if (e.getSerialNumber().equals(serial))
                return e;
        }
        return null;
    }

    /**
     * Closes every device's bridges, then the local usbmux client if one was created; the device
     * list itself is kept.
     */
    public void close() {
        for (IosDevice e : devices) {
            e.close();
        }
        if (muxConnection != null)
            muxConnection.close();
    }
}
