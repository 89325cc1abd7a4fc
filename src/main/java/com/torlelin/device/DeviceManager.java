/*
 * Keeps the process-wide list of added devices, builds device handlers from prefixed names
 * ("adb:", "ios:", "ios_app:", "wp:" and the BlackBerry prefix) plus alias properties, and lists
 * candidate devices from local bridges and cloud servers that are not yet added. getInstance
 * creates the single instance, replays the saved list through init and registers the instance as
 * an Android listener. The ADB, iOS bridge and project callbacks then find devices with findDevice
 * and move their status. addDevice and removeDevice change the shared list and fire listener
 * callbacks. saveDevices writes the list as one ";;"-joined setting, which init later splits and
 * feeds back into getOrCreateDevice.
 */
package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.ios.IosSimulatorDevice;
import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.device.wp.messages.WPDeviceMsg;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.image.ComplexObject;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.blackberry.BlackBerryDevice2;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.iphone.iosbridge.IosDevice;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceRegistry;
import com.torlelin.image.agent.wp.WPDeviceImpl;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.agent.wp.WPScreenController;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ImageProject;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ProjectListener;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.SceneInfo;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.Simulator;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.monitor.SampleListener;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.AtomicFlag;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.ProgressMonitor2;
import com.torlelin.utils.Reporter;
import com.torlelin.utils.Resources;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * One instance is at once the owner of the device list and a receiver of Android bridge, iOS
 * bridge and project events, so each callback works directly on the same list that addDevice and
 * removeDevice maintain.
 */
public class DeviceManager implements com.torlelin.device.android.DeviceListener, IosBridgeListener, ProjectListener {

    private static final Logger _log = Logger.getLogger(DeviceManager.class);
    /**
     * Assigned lazily inside the synchronized getInstance and stays null until the first call.
     */
    private static DeviceManager instance = null;
    /**
     * Static, so registrations belong to the class rather than to one instance; getBridgeListeners
     * returns this list object itself, not a copy.
     */
    private static List<IosBridgeListener> bridgeListeners = new ArrayList<IosBridgeListener>();
    /**
     * Static list of Android listeners; getInstance adds the manager itself here right after init.
     */
    private static List<com.torlelin.device.android.DeviceListener> androidListeners = new ArrayList<com.torlelin.device.android.DeviceListener>();
    /**
     * Maps a serial number to the SampleListener that initDeviceMonitor stored, so a later call or
     * removeDeviceMonitor can detach that exact object; the synchronized wrapper guards single put
     * and remove calls made from different threads.
     */
    private static Map<String, SampleListener> deviceMonitors = Collections.synchronizedMap(new HashMap<String, SampleListener>());
    /**
     * Copy-on-write, so the notify loops, findDevice and the other scans iterate a snapshot while
     * addDevice or removeDevice change the list; close swaps in a fresh empty list.
     */
    private List<Device> devices = new CopyOnWriteArrayList<Device>();
    /**
     * Also copy-on-write, so a listener may add or remove listeners during a callback without
     * disturbing the loop in progress.
     */
    private List<DeviceListener> listeners = new CopyOnWriteArrayList<DeviceListener>();
    /**
     * Filled lazily by getSimulatorControl, and only after a positive support check; it stays null
     * while support is missing.
     */
    private IosSimulatorControl simulatorControl;

    /**
     * Holds the cached IosSimulatorControl.checkSupport result; checkSimulatorSupport fills it at
     * most once using double-checked locking.
     */
    private AtomicFlag<Pair<Boolean,String>> simulatorSupport = new AtomicFlag<>();

    /**
     * Does no work, so getInstance alone creates the instance and controls the start-up order.
     */
    private DeviceManager() {

    }

    /**
     * instance is assigned before init runs, so a getInstance call reached from inside init (the
     * "wp:" branch of getOrCreateDevice does this) returns this same object instead of building a
     * second one. Saved devices are therefore restored before the manager starts receiving Android
     * events.
     */
    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
            instance.init(null);
            instance.addAndroidListener(instance);

            // Only forces IosDeviceRegistry.getInstance to run off the caller's thread; the result
            // is not kept, and getInstance returns without waiting for it.
            new Thread(() -> IosDeviceRegistry.getInstance(), "IOS bridge init").start();
        }
        return instance;
    }

    /**
     * True only for iOS app devices flagged as emulators; an "ios:" Safari-type device gives false
     * even when it is an emulator.
     */
    public static boolean isIosAppEmulator(Device device) {
        return DeviceType.IOS_APP.equals(device.getDeviceType()) && device.isEmulator();
    }

    public List<IosBridgeListener> getBridgeListeners() {
        return bridgeListeners;
    }

    /**
     * Appends without a duplicate check, so registering the same listener twice stores it twice.
     */
    public void addAndroidListener(com.torlelin.device.android.DeviceListener l) {
        androidListeners.add(l);
    }

    public void addBridgeListener(IosBridgeListener l) {
        bridgeListeners.add(l);
    }

    public void removeBridgeListener(IosBridgeListener l) {
        bridgeListeners.remove(l);
    }

    /**
     * Routes an externally reported connection through the same path as a bridge callback,
     * including the lookup under both iOS prefixes.
     */
    public void notifyIosDeviceConnected(IosDevice bridgeDevice) {
        iosDeviceConnected(bridgeDevice);
    }

    public void notifyIosDeviceDisconnected(IosDevice bridgeDevice) {
        iosDeviceDisconnected(bridgeDevice);
    }

    /**
     * Synchronized together with removeListener so the contains check and the add cannot
     * interleave; a listener added twice is stored once.
     */
    public synchronized void addListener(DeviceListener l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    protected static boolean isLocalHost(String host) {
        if (host == null) {
            _log.warn("address is null");
            return false;
        }
        return host.trim().equals("127.0.0.1") || host.trim().equalsIgnoreCase("localhost");
    }

    public synchronized void removeListener(DeviceListener l) {
        listeners.remove(l);
    }

    /**
     * Linear, case-insensitive match on serial number: a null serial gives null, and when two
     * devices share a serial the one earlier in the list wins.
     */
    public Device getDeviceBySerial(String serial) {
        if (serial == null)
            return null;
        for (Device d : devices) {
            if (serial.equalsIgnoreCase(d.getDeviceInfo().getSerialNumber())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Returns a device that findDevice already matches; otherwise it builds a handler from the
     * name's prefix and the alias properties, passes it to addDevice and returns it. Depending on
     * the branch, the result can be null or the method can throw.
     */
    public Device getOrCreateDevice(String name) {
        Device result = null;
        String id = null;
        // A null name falls back to the current project's application name, which then needs one
        // of the known prefixes or the method throws below.
        if (name == null) {
            name = ProjectManager.getInstance().getCurrentProject().getApplicationName();
        }

        /*
         * Verify that the name is not a name of a device from the list of
         * devices
         */
        Device existing = findDevice(name);
        // Returning early here means a name that is already known never reads aliases or queries
        // any bridge or registry.
        if (existing != null) {
            return existing;
        }

        // Alias keys take the forms alias.<name>.sn, alias.<name>.host, alias.<name>.CATEGORY and
        // alias.<name>.remoteagent, and the loop below reads them.
        Properties aliases = AppConfiguration.getInstance().loadProperties(true);
        // The id is the text after the prefix, so "adb:ABC123" gives "ABC123". "ios_app:" does not
        // start with "ios:", so the two prefixes cannot both match the same name.
        if (name.startsWith("adb:")) {
            id = name.substring("adb:".length());
        } else if (name.startsWith(BlackBerryDevice2.prefix)) {
            id = name.substring(BlackBerryDevice2.prefix.length());
        } else if (name.startsWith("ios:")) {
            id = name.substring("ios:".length());
        } else if (name.startsWith("ios_app:")) {
            id = name.substring("ios_app:".length());
        } else if (name.startsWith("wp:")) {
            id = name.substring("wp:".length());
        } else {
            throw new RuntimeException("Failed to find device: " + name);
        }
        // WE NEED TO CHECK ALIASES
        String deviceName = null;
        String snToFind = null;
        // Default ADB bridge address, used when no remoteagent alias exists for the id.
        String agentHost = "127.0.0.1:5037";
        DeviceCategory category = DeviceCategory.UNKNOWN;
        // An id matches an alias either by the alias name or by its value. For example
        // "alias.lab1.sn=ABC123" matches id "lab1" and id "ABC123", and both give deviceName
        // "lab1" and snToFind "ABC123". When several keys match, the last one iterated wins, and
        // Properties keeps no fixed order.
        for (Object property : aliases.keySet()) {
            String value = aliases.getProperty(property.toString());
            if (property.toString().startsWith("alias.") && property.toString().endsWith(".sn")) {
                // Strips "alias." and the three-character ".sn" suffix, so "alias.lab1.sn" yields
                // "lab1".
                String deviceName_ = property.toString().substring("alias.".length(),
                        property.toString().length() - 3);
                if (id.equals(deviceName_) || id.equals(value)) {
                    deviceName = deviceName_;
                    snToFind = value;
                }
            } else if (property.toString().startsWith("alias.") && property.toString().endsWith(".host")) {
                // Strips the five-character ".host" suffix; a match here sets only the name and
                // leaves snToFind unchanged.
                String deviceName_ = property.toString().substring("alias.".length(),
                        property.toString().length() - 5);
                if (id.equals(deviceName_) || id.equals(value)) {
                    deviceName = deviceName_;
                }
            } else if (property.toString().startsWith("alias.") && property.toString().endsWith(".CATEGORY")) {
                // Takes the second dot-separated segment as the name and compares it with the id
                // only, not with an alias value: "alias.lab1.CATEGORY" applies to id "lab1".
                String[] split = property.toString().split("[.]");
                if (split != null && split.length >= 2) {
                    String dName = split[1];
                    if (dName.equals(id)) {
                        category = DeviceCategory.fromString((String) aliases.get(property));
                    }
                }
            }
        }
        // Looked up by the id, not by the alias name found above. A value without a colon is
        // replaced by the default, so the later split(":")[0] always has a host part to test.
        String agent = aliases.getProperty("alias." + id + ".remoteagent");
        if (agent != null) {
            if (!agent.contains(":")) {
                _log.warn("change device agent address from " + agent + " to " + "127.0.0.1:5037");
                agent = "127.0.0.1:5037";
            }
            agentHost = agent;
        }

        // Without an alias, the serial after "wp:" is matched case-insensitively against the
        // listed Windows Phone devices. With an alias serial and no such match, a new WPDeviceImpl
        // with Unknown status is built. If neither applies, result stays null and nothing is
        // added.
        if (name.startsWith("wp:")) {
            boolean p = false;
            if (deviceName == null || deviceName.equals("null")) {
                String[] split = name.split(":");
                deviceName = split[1];
                // getWindowsPhoneDevices also appends each cloud server's reserved Windows Phone
                // entries, so a cloud device can be matched and added here.
                for (WPScreenController device : getInstance().getWindowsPhoneDevices()) {
                    if (deviceName.equalsIgnoreCase(device.getDeviceInfo().getSerialNumber())) {
                        device.setDeviceStatus(DeviceStatus.Unknown);
                        addDevice(device);
                        result = device;
                        p = true;
                        break;
                    }
                }
            }
            if (!p && snToFind != null) {
                DeviceInfo devInfo = new DeviceInfo(deviceName, snToFind, DeviceType.WP8);
                WPDeviceImpl device = new WPDeviceImpl(devInfo);
                device.setDeviceStatus(DeviceStatus.Unknown);
                result = device;
                addDevice(device);
            }
        } else if (name.startsWith("adb:")) {
            BaseDevice2 device = null;
            if (deviceName == null && snToFind == null) {
                // Returns null with nothing added, so the caller gets null instead of an exception
                // for an unknown local serial.
                AndroidDevice d = AdbManager.getInstance().findDevice(name, "127.0.0.1:5037");
                if (d == null) {
                    return null;
                }
                device = AdbManager.createDeviceHandler(d);
                // Status here follows only the bridge's online flag; the alias path below also
                // requires a reservation before Ready.
                device.setDeviceStatus(d.isOnline() ? DeviceStatus.Ready : DeviceStatus.Offline);
                if (device.deviceInfo.getName() == null) {
                    device.deviceInfo.setName(name);
                }

            } else {
                String host = agentHost.split(":")[0];
                if (!isLocalHost(host)) {
                    DeviceInfo devInfo = new DeviceInfo(deviceName, snToFind, DeviceType.ANDROID, category, null);
                    DeviceListBuilder.updateFromCloud(agentHost, devInfo);

                    device = AdbManager.createDeviceHandler(devInfo);
                    device.setDeviceStatus(DeviceStatus.Offline);
                } else {
                    AndroidDevice d = AdbManager.getInstance().findDevice("adb:" + snToFind,
                            agentHost);
                    if (d != null) {
                        device = AdbManager.createDeviceHandler(d);
                        if (deviceName != null) {
                            device.deviceInfo.setName(deviceName);
                        }
                        if (!isLocalHost(agentHost)) {
                            DeviceListBuilder.updateFromCloud(agentHost, device.getDeviceInfo());
                        }
                        // Ready needs both an online bridge device and a reservation; if either is
                        // missing the device is Offline.
                        device.setDeviceStatus(d.isOnline() && device.deviceInfo.isReserved() ? DeviceStatus.Ready : DeviceStatus.Offline);

                    } else {
                        DeviceInfo devInfo = new DeviceInfo(deviceName, snToFind, DeviceType.ANDROID, category, null);
                        DeviceListBuilder.updateFromCloud(agentHost, devInfo);
                        device = AdbManager.createDeviceHandler(devInfo);
                        device.setDeviceStatus(DeviceStatus.Offline);
                    }
                }
            }
            // Every adb path that gets here has assigned device, because the only path that leaves
            // it unset returned null above.
            addDevice(device);
            result = device;
        } else if (name.startsWith(BlackBerryDevice2.prefix)) {
            // The PIN is the second colon segment. The password is read from the project property
            // "<name>.password", where it is stored encrypted.
            String[] split = name.split(":");
            String keyName = ProjectManager.getInstance().getCurrentProject().getProperty(name + ".password");
            if (keyName != null) {
                try {
                    // A decrypt failure is swallowed, so keyName keeps the stored text unchanged.
                    keyName = EncryptUtils.decrypt(keyName, "<encryption-key>");
                } catch (Exception e1) {
                }
            }
            // A third name segment, as in "<prefix>:<pin>:<password>", overrides the stored value.
            // It is then stored encrypted under the key "<prefix>:<pin>.password".
            if (split.length > 2) {
                keyName = split[2];
                try {
                    ProjectManager.getInstance().getCurrentProject().setProperty(BlackBerryDevice2.prefix + split[1] + ".password",
                            EncryptUtils.encrypt(keyName, "<encryption-key>"));
                } catch (Exception e) {
                    _log.error("Got exception", e);
                }
            }
            // Built directly, without any bridge lookup, so a BlackBerry name yields a handler
            // whenever the PIN segment exists.
            BlackBerryDevice2 device = new BlackBerryDevice2(split[1], keyName);
            addDevice(device);
            result = device;
        } else if (name.startsWith("ios:")) {
            _log.info("create iOS device from name: " + name);
            if (deviceName == null && snToFind == null && name.split(":").length == 3) {

                String[] split = name.split(":");
                // The serial plays no part in this choice: the first connected entry in the
                // registry is taken, and the third segment only sets the model.
                if (split[1].equals("usb")) {
                    // It is usb iDevice
                    List<IosDevice> iosDevices = IosDeviceRegistry.getInstance().getDevices();
                    IosDevice d = null;
                    for (IosDevice dev : iosDevices) {
                        if (dev.getConnected()) {
                            d = dev;
                            break;
                        }
                    }

                    if (d != null) {
                        DeviceInfo devInfo = new DeviceInfo(null, d.getSerialNumber(), DeviceType.IOS);
                        try {
                            // A model text that is not an IosDeviceModel constant makes valueOf
                            // throw; the exception is ignored and the type stays unset.
                            IosDeviceModel name_ = IosDeviceModel.valueOf(split[2]);
                            devInfo.withType(name_);
                        } catch (Exception e) {
                        }
                        devInfo.withHost("usb");
                        DeviceListBuilder.updateFromCloud(d.getHostAndPort(), devInfo);
                        com.torlelin.image.agent.iphone.IosDevice device = new com.torlelin.image.agent.iphone.IosDevice(devInfo);
                        // Only a reserved device is set to Ready; otherwise the status stays
                        // whatever the handler's constructor set.
                        if (devInfo.isReserved()) {
                            device.setDeviceStatus(DeviceStatus.Ready);
                        }
                        addDevice(device);
                        result = device;
                    } else {
                        throw new RuntimeException("No iOS device was found");
                    }

                } else {
                    // No serial is known for a host-addressed device, so its info carries null as
                    // the serial and the host text as the host.
                    DeviceInfo devInfo = new DeviceInfo(null, null, DeviceType.IOS);
                    devInfo.withHost(split[1]);

                    try {
                        IosDeviceModel name_ = IosDeviceModel.valueOf(split[2]);
                        devInfo.withType(name_);
                    } catch (Exception e) {
                    }
                    com.torlelin.image.agent.iphone.IosDevice device = new com.torlelin.image.agent.iphone.IosDevice(devInfo);
                    device.setDeviceStatus(DeviceStatus.Unknown);
                    result = device;
                    addDevice(device);
                }
            } else if (deviceName == null && snToFind == null && name.split(":").length == 2) {
                String sn = name.split(":")[1];
                List<IosDevice> iosDevices = IosDeviceRegistry.getInstance().getDevices();
                IosDevice d = null;
                for (IosDevice dev : iosDevices) {
                    if (dev.getConnected() && dev.getSerialNumber().equals(sn)) {
                        d = dev;
                        break;
                    }
                }

                if (d != null) {
                    // The serial also serves as the initial name, and the model comes from the
                    // registry's device name when that text matches an IosDeviceModel constant.
                    DeviceInfo devInfo = new DeviceInfo(sn, sn, DeviceType.IOS);
                    try {
                        IosDeviceModel name_ = IosDeviceModel.valueOf(d.getDeviceName());
                        devInfo.withType(name_);
                    } catch (Exception e) {
                    }
                    devInfo.withHost("usb");
                    DeviceListBuilder.updateFromCloud(d.getHostAndPort(), devInfo);
                    com.torlelin.image.agent.iphone.IosDevice device = new com.torlelin.image.agent.iphone.IosDevice(devInfo);
                    if (devInfo.isReserved()) {
                        device.setDeviceStatus(DeviceStatus.Ready);
                    }
                    addDevice(device);
                    result = device;
                }
            } else {
                // With an alias, a non-loopback agent host goes to createIosDevice, which forces
                // Offline. A loopback one keeps the status the handler's constructor set.
                if (deviceName == null && snToFind == null) {
                    throw new RuntimeException("Cannot identify any device by such name or S\\N.");
                }
                String host = agentHost.split(":")[0];
                if (!isLocalHost(host)) {
                    result = createIosDevice(snToFind, deviceName, agentHost, true);
                } else {
                    DeviceInfo deviceInfo = new DeviceInfo(deviceName, snToFind, DeviceType.IOS);
                    DeviceListBuilder.updateFromCloud(agentHost, deviceInfo);
                    com.torlelin.image.agent.iphone.IosDevice device = new com.torlelin.image.agent.iphone.IosDevice(deviceInfo);
                    addDevice(device);
                    result=device;
                }

            }
        } else if (name.startsWith("ios_app:")) {
            _log.info("create iOS device from name: " + name);
            if (deviceName == null && snToFind == null && name.split(":").length == 4) {
                String[] split = name.split(":");
                if (split[1].equals("usb")) {
                    // It is usb iDevice
                    List<IosDevice> iosDevices = IosDeviceRegistry.getInstance().getDevices();
                    IosDevice d = null;
                    for (IosDevice dev : iosDevices) {
                        if (dev.getConnected()) {
                            d = dev;
                            break;
                        }
                    }

                    if (d != null) {
                        DeviceInfo devInfo = new DeviceInfo(null, d.getSerialNumber(), DeviceType.IOS_APP);
                        // Here the model and "usb" host are applied after the cloud merge, while
                        // the "ios:" branch applies them before it.
                        DeviceListBuilder.updateFromCloud(d.getHostAndPort(), devInfo);

                        try {
                            IosDeviceModel name_ = IosDeviceModel.valueOf(split[2]);
                            devInfo.withType(name_);
                        } catch (Exception e) {
                        }

                        devInfo.withHost("usb");

                        com.torlelin.image.agent.appiphone.IosDevice device = new com.torlelin.image.agent.appiphone.IosDevice(devInfo);
                        if (devInfo.isReserved()) {
                            device.setDeviceStatus(DeviceStatus.Ready);
                        }
                        addDevice(device);
                        result = device;
                    } else {
                        throw new RuntimeException("Failure. iOS device cannot be found.");
                    }

                } else {
                    // Host-addressed app device: the host segment is stored and the serial is left
                    // null until the handler or later updates supply one.
                    DeviceInfo devInfo = new DeviceInfo(null, null, DeviceType.IOS_APP);
                    devInfo.withHost(split[1]);

                    try {
                        IosDeviceModel name_ = IosDeviceModel.valueOf(split[2]);
                        devInfo.withType(name_);
                    } catch (Exception e) {
                    }
                    com.torlelin.image.agent.appiphone.IosDevice device = new com.torlelin.image.agent.appiphone.IosDevice(devInfo);
                    device.setDeviceStatus(DeviceStatus.Unknown);
                    addDevice(device);
                    result = device;
                }
            } else if (deviceName == null && snToFind == null && name.split(":").length == 2) {
                String sn = name.split(":")[1];
                List<IosDevice> iosDevices = IosDeviceRegistry.getInstance().getDevices();
                IosDevice d = null;
                for (IosDevice dev : iosDevices) {
                    if (dev.getConnected() && dev.getSerialNumber().equals(sn)) {
                        d = dev;
                        break;
                    }
                }

                if (d != null) {
                    // A USB app device found by serial takes the serial as its initial name, as in
                    // the matching "ios:" branch.
                    DeviceInfo devInfo = new DeviceInfo(sn, sn, DeviceType.IOS_APP);
                    try {
                        IosDeviceModel name_ = IosDeviceModel.valueOf(d.getDeviceName());
                        devInfo.withType(name_);
                    } catch (Exception e) {
                    }

                    devInfo.withHost("usb");
                    DeviceListBuilder.updateFromCloud(d.getHostAndPort(), devInfo);

                    com.torlelin.image.agent.appiphone.IosDevice device = new com.torlelin.image.agent.appiphone.IosDevice(devInfo);
                    if (devInfo.isReserved()) {
                        device.setDeviceStatus(DeviceStatus.Ready);
                    }
                    addDevice(device);
                    result = device;
                }
            } else {
                if (deviceName == null && snToFind == null) {
                    throw new RuntimeException("Cannot identify any device by such name or S\\N.");
                }
                String host = agentHost.split(":")[0];
                if (!isLocalHost(host)) {
                    result = createIosDevice(snToFind, deviceName, agentHost, false);
                } else {
                    DeviceInfo deviceInfo = new DeviceInfo(deviceName, snToFind, DeviceType.IOS_APP);
                    DeviceListBuilder.updateFromCloud(agentHost, deviceInfo);
                    ExtendedDeviceController device;
                    // A real device gets the app handler directly. An emulator needs simulator
                    // support and a simulator found by the alias serial, and any failure on that
                    // path throws InternalException before anything is added.
                    if (!deviceInfo.isEmulator()) {
                        device = new com.torlelin.image.agent.appiphone.IosDevice(deviceInfo);
                    }
                    else {
                        // The left value of the pair is the support flag; the right value holds
                        // the reason shown when support is missing.
                        Pair<Boolean, String> support = checkSimulatorSupport();
                        if (support.getLeft()) {
                            try {
                                // Any exception from this lookup, including one caused by a null
                                // control, is logged and rethrown as a generic init failure.
                                final Simulator simulator = getSimulatorControl().getSimulator(deviceInfo.getSerialNumber());
                                device = new IosSimulatorDevice(simulator);
                            }
                            catch (Exception e) {
                                String msg = "Failed to create simulator ";
                                _log.error(msg + e.getMessage());
                                throw new InternalException(null, "Failed to init simulator info", InternalException.UNKNOWN);
                            }
                        }
                        else {
                            throw new InternalException(null, "Failed to add simulator to the device manager because " + support.getRight(), 
                                    InternalException.UNKNOWN);
                        }
                    }
                    addDevice(device);
                    result = device;
                    // The version is applied after addDevice, so listeners told about the addition
                    // see the device before its version is set; a failure here is only logged.
                    if (deviceInfo.isEmulator()) {
                        try {
                            device.setVersion(getSimulatorControl().getSimulator(deviceInfo.getSerialNumber()).version);
                        }
                        catch (Exception e) {
                            _log.error("Failed to set version for simulator!", e);
                        }
                    }
                }
            }
        } else {
            _log.error("Failed to find device: " + name);
            throw new RuntimeException("Failed to find device: " + name);
        }

        // The handler is returned even if addDevice declined to list it.
        return result;
    }

    /**
     * Merges cloud data into the alias-based info and adds the handler. Offline is forced only
     * after addDevice, so listeners notified during addDevice see the status that the constructor
     * and reconnect left.
     */
    private AbstractDevice createIosDevice(String snToFind, String deviceName, String agentHost, boolean isSafari) {
        DeviceType t = isSafari ? DeviceType.IOS : DeviceType.IOS_APP;
        DeviceInfo deviceInfo = new DeviceInfo(deviceName, snToFind, t);
        DeviceListBuilder.updateFromCloud(agentHost, deviceInfo);
        AbstractDevice device = isSafari ? new com.torlelin.image.agent.iphone.IosDevice(deviceInfo) : new com.torlelin.image.agent.appiphone.IosDevice(deviceInfo);
        addDevice(device);
        device.setDeviceStatus(DeviceStatus.Offline);
        return device;
    }

    /**
     * A listed device with the same serial is removed first. Load testing accepts only Android
     * devices. When StudioConfig.ready is set and two or more devices are already listed, the user
     * is told and the call returns false, so with two devices listed a third is refused. An
     * accepted device is appended, asked to reconnect and then announced.
     */
    public boolean addDevice(Device device) {
        Device oldDevice = getDeviceBySerial(device.getDeviceInfo().getSerialNumber());
        if (oldDevice != null)
            removeDevice(oldDevice);
        if (StudioConfig.loadTesting) {
            if (device.getDeviceType() != DeviceType.ANDROID)
                return false;
        }
        if (StudioConfig.ready && devices.size() > 1) {
            Reporter.reportStep(Resources.getString("addDevice.Error.tooManyDevices.message"),
                    Resources.getString("addDevice.Error.tooManyDevices.title"));
            return false;
        }
        devices.add(device);
        device.reconnect();
        notifyDeviceAdded(device);
        return true;
    }

    /**
     * Chooses a display name, writes it into the device info and returns it. With no requested
     * name, iOS devices take their info name or, if that is empty, their model, and BlackBerry
     * devices take their serial. Any other name, or the device type text as a last resort, is then
     * made unique by appending a counter.
     */
    public String generateDeviceName(Device device, String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) {

            if (device.getDeviceType() == DeviceType.IOS || device.getDeviceType() == DeviceType.IOS_APP) {
                if (device.getDeviceInfo().getName() == null || device.getDeviceInfo().getName().isEmpty()) {
                    deviceName = device.getDeviceInfo().getModel().toString();
                } else {
                    deviceName = device.getDeviceInfo().getName();
                }
            } else if (device.getDeviceType() == DeviceType.BB) {
                deviceName = device.getDeviceInfo().getSerialNumber();
            }
        }

        // Reached with an empty request only when the type rules found nothing. For example, an
        // Android device named "Pixel" with serial "ABC" returns "Pixel" unchanged and nothing is
        // written back.
        if (device.getDeviceInfo().getName() != null
                && !device.getDeviceInfo().getName().equals(device.getDeviceInfo().getSerialNumber())
                && (deviceName == null || deviceName.isEmpty())) {
            return device.getDeviceInfo().getName();
        }

        // String.valueOf gives "null" for a null type, so calculatedName is never null when the
        // loop compares it.
        String calculatedName = String.valueOf(device.getDeviceInfo().getDeviceType());
        if (deviceName != null && !deviceName.isEmpty()) {
            calculatedName = deviceName;
        }
        String baseName = calculatedName;

        // The scan restarts after each rename. If "iPhone" and "iPhone (1)" belong to other
        // serials, the first pass yields "iPhone (1)", the second yields "iPhone (2)", and the
        // third finds no clash. A device with the same serial never counts as a clash.
        int num = 1;
        boolean found;
        do {
            found = false;
            for (Device otherDevice : devices) {
                if (calculatedName.equals(otherDevice.getDeviceInfo().getName())
                        && !otherDevice.getDeviceInfo().getSerialNumber()
                                .equals(device.getDeviceInfo().getSerialNumber())) {
                    calculatedName = baseName + " (" + num + ")";
                    num++;
                    found = true;
                    break;
                }
            }
        } while (found);

        device.getDeviceInfo().setName(calculatedName);

        return calculatedName;
    }

    /**
     * Consults only the first configured cloud server, whichever server the device came from;
     * without user info for that server the result is false.
     */
    private boolean isReservedForMe(CloudServerDeviceInfo deviceInfo) {
        boolean isReservedForMe = false;

        CloudServerManager cloudManager = CloudServerManager.getInstance();
        String cloudServerName = cloudManager.getFirstServerName();
        CloudServerUserInfo userInfo = cloudManager.getUserInfo(cloudServerName);
        CloudEvent cloudEvent = cloudManager.getServer(cloudServerName);
        if (userInfo != null && cloudEvent.isReservedForMe(deviceInfo)) {
            isReservedForMe = true;
        }
        return isReservedForMe;
    }

    /**
     * Builds Offline or Ready handlers for the server's Android entries that are not yet added,
     * matched as "adb:<device id>", and does not add them. Reservation is refreshed only with
     * updateReserved, and entries not reserved for the current user are dropped only with
     * checkReservationForMe.
     */
    private List<BaseDevice2> getCloudAndroidDevices(String cloudServerName, boolean updateReserved,
            boolean checkReservationForMe) {
        _log.debug("Getting the list of all the Android devices that are not presented from cloud server.");

        CloudServerManager instance = CloudServerManager.getInstance();
        Collection<CloudServerDeviceInfo> devicesInfo = instance.getDevices(cloudServerName);
        List<BaseDevice2> cloudAndroidDeviceList = new ArrayList<BaseDevice2>();

        for (CloudServerDeviceInfo deviceInfo : devicesInfo) {
            if (!deviceInfo.getDeviceType().equals("Android")) {
                continue;
            }
            // Checking against added devices first keeps an already-added cloud device from being
            // offered again as a new candidate.
            Device device = findDevice("adb:" + deviceInfo.getDeviceId());
            if (device == null) {
                BaseDevice2 androidDevice = AdbManager.createDeviceHandler(deviceInfo);
                androidDevice.getDeviceInfo().updateFromCloudInfo(deviceInfo);

                if (updateReserved) {
                    // The refresh runs before the for-me filter, so even a dropped entry's info
                    // has been updated on the server manager's side.
                    instance.updateReservedStatus(cloudServerName, androidDevice.getDeviceInfo());
                }
                if (checkReservationForMe && !isReservedForMe(deviceInfo)) {
                    continue;
                }

                // Ready requires both a reservation and the server status "online", compared
                // case-insensitively; every other combination gives Offline.
                if (androidDevice.getDeviceInfo().isReserved() && "online".equalsIgnoreCase(deviceInfo.getDeviceStatus())) {
                    androidDevice.setDeviceStatus(DeviceStatus.Ready);
                } else {
                    androidDevice.setDeviceStatus(DeviceStatus.Offline);
                }

                cloudAndroidDeviceList.add(androidDevice);
            }
        }

        return cloudAndroidDeviceList;
    }

    /**
     * Same filtering and status rules as the Android variant, applied to entries typed "Windows
     * Phone" and matched as "wp:<device id>".
     */
    private List<WPDeviceImpl> getCloudWindowsPhoneDevices(String cloudServerName, boolean updateReserved,
            boolean checkReservationForMe) {
        _log.debug("Getting the list of Windows Phone devices that are not presented from cloud server.");

        CloudServerManager instance = CloudServerManager.getInstance();
        List<CloudServerDeviceInfo> devicesInfo = instance.getDevices(cloudServerName);
        List<WPDeviceImpl> cloudWPDeviceList = new ArrayList<WPDeviceImpl>();

        for (CloudServerDeviceInfo deviceInfo : devicesInfo) {
            if (!deviceInfo.getDeviceType().equals("Windows Phone")) {
                continue;
            }

            Device device = findDevice("wp:" + deviceInfo.getDeviceId());
            if (device == null) {
                WPDeviceImpl wpDevice = new WPDeviceImpl(deviceInfo);
                wpDevice.getDeviceInfo().updateFromCloudInfo(deviceInfo);

                if (updateReserved) {
                    instance.updateReservedStatus(cloudServerName, wpDevice.getDeviceInfo());
                }
                if (checkReservationForMe && !isReservedForMe(deviceInfo)) {
                    continue; // Windows Phone not reserved for me
                }

                if (wpDevice.getDeviceInfo().isReserved() && "online".equalsIgnoreCase(deviceInfo.getDeviceStatus())) {
                    wpDevice.setDeviceStatus(DeviceStatus.Ready);
                } else {
                    wpDevice.setDeviceStatus(DeviceStatus.Offline);
                }

                cloudWPDeviceList.add(wpDevice);
            }
        }

        return cloudWPDeviceList;
    }

    /**
     * Turns bridge-reported devices that are not yet added into handlers named after their
     * ro.product.model property, without adding them to the list.
     */
    public List<BaseDevice2> getAndroidDevices(Collection<AndroidDevice> android_devices, String bridgeAddress,
            boolean register) {
        _log.debug("Get the list of all Android devices that are not presented");

        List<BaseDevice2> androidDeviceList = new ArrayList<BaseDevice2>();

        for (final AndroidDevice d : android_devices) {
            Device device = findDevice("adb:" + d.getSerialNumber());
            if (device == null) {
                BaseDevice2 android = AdbManager.createDeviceHandler(d);
                DeviceListBuilder.updateFromCloud(bridgeAddress, android.getDeviceInfo());
                // The model property replaces whatever name the cloud merge above supplied.
                android.getDeviceInfo().setName(d.getProperty("ro.product.model"));
                // A remote info is merged a second time, using the address of the agent connection
                // registered for this bridge, when one exists.
                if (android.getDeviceInfo().isRemote()) {
                    AgentConnection find = AgentRegistry.getInstance()
                            .findAgentIgnoreCase(bridgeAddress);
                    if (find != null) {
                        DeviceListBuilder.updateFromCloud(
                                DeviceBridge.getBridgeAddress(find.getRemoteAddress(), find.getRemotePort()),
                                android.getDeviceInfo());
                    }
                }

                // Status is only set when the handler left it null or Unknown; Ready needs both a
                // reservation and an online bridge device.
                if (android.getStatus() == null || android.getStatus().equals(DeviceStatus.Unknown)) {
                    android.setDeviceStatus(
                            android.getDeviceInfo().isReserved() && d.isOnline()
                            ? DeviceStatus.Ready
                            : DeviceStatus.Offline);
                }
                androidDeviceList.add(android);
            }
        }

        return androidDeviceList;
    }

    /**
     * Lists Android and iOS cloud entries that are not yet added and are reserved for the current
     * user. Android reservations are not refreshed here, and iOS entries become app handlers
     * because withSafari is false.
     */
    public List<Device> getCloudDevices() {
        List<Device> cloudDevicesList = new ArrayList<Device>();
        List<String> serverNames = CloudServerManager.getInstance().getServerNames();

        for (String name : serverNames) {
            cloudDevicesList.addAll(getCloudAndroidDevices(name, false, true));
            cloudDevicesList.addAll(getCloudIosDevices(name, false, true));
        }

        return cloudDevicesList;
    }

    /**
     * Same as listAvailableDevices with reservation filtering off; register is passed on
     * unchanged.
     */
    public List<BaseDevice2> listAllDevices(boolean register) {
        return listAvailableDevices(register, false);
    }

    /**
     * Bridges whose host is not loopback are skipped, and remote Android devices come from the
     * cloud servers instead. register turns on the reservation refresh in the cloud step, and
     * isReserved keeps only devices reserved for the current user.
     */
    public List<BaseDevice2> listAvailableDevices(boolean register, boolean isReserved) {

        List<BaseDevice2> androidDeviceList = new ArrayList<BaseDevice2>();

        for (DeviceBridge bridge : AdbManager.getBridges()) {
            if (!isLocalHost(bridge.getHost()))
                continue;
            androidDeviceList.addAll(getAndroidDevices(Arrays.asList(bridge.getDevices()), bridge.getBridgeAddress(), register));
        }

        List<String> serverNames = CloudServerManager.getInstance().getServerNames();

        for (String name : serverNames) {
            androidDeviceList.addAll(getCloudAndroidDevices(name, register, isReserved));
        }

        return androidDeviceList;
    }

    /**
     * Returns an empty list when Platform2.isNotOsx() is false. Each PIN the finder reports
     * becomes a device with an empty password. Any failure is logged and yields
     * Collections.emptyList(), which callers cannot add to.
     */
    public List<BlackBerryDevice2> getBlackBerryDevices() {
        List<BlackBerryDevice2> deviceList = new ArrayList<BlackBerryDevice2>();
        if (!Platform2.isNotOsx()) {
            return deviceList;
        }
        try {
            // The finder needs the BlackBerry USB library; it is reached by name, so without it the
            // list is empty.
            Object bbDeviceFinder = Class.forName(BlackBerryDevice2.class.getPackage().getName() + ".BlackBerryDeviceFinder")
                    .getMethod("getInstance").invoke(null);

            for (Object pin : (List<?>) bbDeviceFinder.getClass().getMethod("getAvailablePins").invoke(bbDeviceFinder)) {
                deviceList.add(new BlackBerryDevice2(pin.toString(), ""));
            }
        } catch (Exception e) {
            _log.error("Failed to get the device list", e);
            deviceList = Collections.emptyList();
        }

        return deviceList;
    }

    /**
     * A failed or empty local query still goes through toWindowsPhoneDevices(null), so cloud
     * Windows Phone devices are listed even when the local manager fails.
     */
    public List<WPScreenController> getWindowsPhoneDevices() {
        List<WPScreenController> wpDeviceList;
        WPDeviceListMsg devicesList = null;
        try {
            devicesList = WPDeviceManager.getInstance().getDeviceList();
        } catch (Exception e) {
            _log.error("Failed to get the device list", e);
            return toWindowsPhoneDevices(null);
        }

        if (devicesList != null && devicesList.getDevices() != null) {
            wpDeviceList = toWindowsPhoneDevices(devicesList.getDevices());
        } else {
            wpDeviceList = toWindowsPhoneDevices(null);
        }

        return wpDeviceList;
    }

    /**
     * Skips phones already added as "wp:<serial>", then appends each cloud server's Windows Phone
     * entries, with reservations refreshed and only those reserved for the current user kept.
     */
    public List<WPScreenController> toWindowsPhoneDevices(WPDeviceMsg[] phones) {

        List<WPScreenController> wpDeviceList = new ArrayList<WPScreenController>();

        if (phones != null) {
            for (final WPDeviceMsg phone : phones) {
                Device device = findDevice("wp:" + WPDeviceImpl.getSerialNumber(phone));
                if (device == null) {
                    wpDeviceList.add(new WPDeviceImpl(phone));
                }
            }
        }

        List<String> serverNames = CloudServerManager.getInstance().getServerNames();
        for (String name : serverNames) {
            wpDeviceList.addAll(getCloudWindowsPhoneDevices(name, true, true));
        }
        return wpDeviceList;
    }

    /**
     * Reservation filtering is off, but cloud iOS entries are still appended after the registry
     * devices.
     */
    public List<BaseIosDevice> getIosDevices(List<IosDevice> list, boolean withSafari) {
        return getIosDevicesWithCloud(list, withSafari, false);
    }

    /**
     * A registry device is skipped if it is already added under either prefix, so one physical
     * device is not offered as both a Safari and an app device. Disconnected devices are skipped,
     * and a failure while reading one device's properties only logs and drops that device.
     */
    public List<BaseIosDevice> getIosDevicesWithCloud(List<IosDevice> list, boolean withSafari, boolean isReserved) {
        List<BaseIosDevice> iDeviceList = new ArrayList<BaseIosDevice>();

        for (IosDevice d : list) {
            Device wpFound = findDevice((withSafari ? "ios:" : "ios_app:") + d.getSerialNumber());
            if (wpFound == null) {
                wpFound = findDevice((!withSafari ? "ios:" : "ios_app:") + d.getSerialNumber());
            }
            if (wpFound == null && d.getConnected()) {
                try {
                    BaseIosDevice safariDevice;
                    DeviceInfo deviceInfo = null;
                    if (withSafari) {
                        deviceInfo = new DeviceInfo(d.getSerialNumber(), d.getSerialNumber(), DeviceType.IOS);
                    } else {
                        deviceInfo = new DeviceInfo(d.getSerialNumber(), d.getSerialNumber(), DeviceType.IOS_APP);
                    }

                    DeviceListBuilder.updateFromCloud(d.getHostAndPort(), deviceInfo);
                    // Model and name come from DeviceInfoFactory after the cloud merge, so they
                    // replace the serial the constructor used as the name.
                    DeviceGenericInfo iDeviceInfo = DeviceInfoFactory.getIosDeviceInfo(d);
                    deviceInfo.withType(IosDeviceModel.find(iDeviceInfo.getModel()));
                    deviceInfo.setName(iDeviceInfo.getName());
                    deviceInfo.withHost("usb");
                    if (withSafari) {
                        safariDevice = new com.torlelin.image.agent.iphone.IosDevice(deviceInfo);

                    } else {
                        safariDevice = new com.torlelin.image.agent.appiphone.IosDevice(deviceInfo);
                    }
                    // getConnected is already true on this path, so Ready depends on the
                    // reservation alone.
                    safariDevice.setDeviceStatus(
                            d.getConnected() && safariDevice.getDeviceInfo().isReserved()
                            ? DeviceStatus.Ready
                            : DeviceStatus.Offline);
                    iDeviceList.add(safariDevice);
                } catch (Exception e) {
                    _log.warn("Could not get properties for device " + wpFound, e);
                }
            }
        }

        List<String> cloudServers = CloudServerManager.getInstance().getServerNames();

        for (String server : cloudServers) {
            iDeviceList.addAll(getCloudIosDevices(server, withSafari, isReserved));
        }

        return iDeviceList;
    }

    /**
     * Unlike the other cloud listers, this one refreshes reservation status for every new iOS
     * entry before the for-me filter. It also sets the host to "usb" and takes the model from the
     * server's model string.
     */
    private List<BaseIosDevice> getCloudIosDevices(String cloudServerName, boolean withSafari, boolean isReserved) {
        _log.debug("Getting the list of all iOS devices that are not presented from cloud server");

        CloudServerManager instance = CloudServerManager.getInstance();
        Collection<CloudServerDeviceInfo> devicesInfo = instance.getDevices(cloudServerName);
        List<BaseIosDevice> iphoneDeviceList = new ArrayList<BaseIosDevice>();

        for (CloudServerDeviceInfo deviceInfo : devicesInfo) {
            if (!deviceInfo.getDeviceType().equals("iOS")) {
                continue;
            }

            // Looks under both prefixes, so an entry added as Safari is not offered again as an
            // app device, and the reverse.
            Device device = findDevice((withSafari ? "ios:" : "ios_app:") + deviceInfo.getDeviceId());
            if (device == null) {
                device = findDevice((!withSafari ? "ios:" : "ios_app:") + deviceInfo.getDeviceId());
            }
            if (device == null) {
                BaseIosDevice iosDevice;
                DeviceInfo di = null;
                if (withSafari) {
                    di = new DeviceInfo(deviceInfo.getDescription(), deviceInfo.getDeviceId(), DeviceType.IOS);
                } else {
                    di = new DeviceInfo(deviceInfo.getDescription(), deviceInfo.getDeviceId(), DeviceType.IOS_APP);
                }
                di.updateFromCloudInfo(deviceInfo);
                di.withHost("usb");
                di.withType(IosDeviceModel.find(deviceInfo.getDeviceModel()));
                if (withSafari) {
                    iosDevice = new com.torlelin.image.agent.iphone.IosDevice(di);
                } else {
                    iosDevice = new com.torlelin.image.agent.appiphone.IosDevice(di);
                }
                instance.updateReservedStatus(cloudServerName, iosDevice.getDeviceInfo());
                if (isReserved && !isReservedForMe(deviceInfo)) {
                    continue; // Apple device not reserved for me
                }

                if (iosDevice.getDeviceInfo().isReserved() && "online".equalsIgnoreCase(deviceInfo.getDeviceStatus())) {
                    iosDevice.setDeviceStatus(DeviceStatus.Ready);
                } else {
                    iosDevice.setDeviceStatus(DeviceStatus.Offline);
                }

                iphoneDeviceList.add(iosDevice);
            }
        }

        return iphoneDeviceList;
    }

    /**
     * Closing runs on a separate CloseThread, so this call does not wait for it. The device then
     * leaves the list, is forced Offline (a failure only logs), is announced to listeners and
     * loses its cached info. The list is saved without it.
     */
    public void removeDevice(Device device) {
        new CloseThread(this, "device close", device).start();
        devices.remove(device);
        device.getDeviceInfo().remove();
        try {
            device.setDeviceStatus(DeviceStatus.Offline);
        } catch (Exception e1) {
            _log.warn("Device " + device.getDeviceInfo().getName() + " was unable set to offline status.");
        }
        notifyDeviceRemoved(device);
        DeviceInfoProvider.getInstance().removeInfo(device);
        device.prepare();
        saveDevices();
    }

    /**
     * Returns the live copy-on-write list, not a copy, so callers see later changes.
     */
    public List<Device> getDevices() {
        return devices;
    }

    /**
     * Combines added devices with candidates that are not yet added: local and reserved cloud
     * Android, registry and reserved cloud iOS app devices, and, unless tmOnlyMode is set, Windows
     * Phone and BlackBerry. In legacyMode only cloud devices are returned, and added devices are
     * left out.
     */
    public List<Device> getAllDevices() {
        List<Device> deviceList = new ArrayList<Device>();
        if (StudioConfig.legacyMode) {
            return getCloudDevices();
        }
        deviceList.addAll(getDevices());

        deviceList.addAll(listAvailableDevices(true, true));
        deviceList.addAll(getIosDevicesWithCloud(IosDeviceRegistry.getInstance().getDevices(), false, true));

        if (!StudioConfig.tmOnlyMode) {
            deviceList.addAll(getWindowsPhoneDevices());

            try {
                deviceList.addAll(getBlackBerryDevices());
            } catch (Exception ex) {
                _log.warn("Cannot get BlackBerry devices list", ex);
            }
        }
        return deviceList;
    }

    /**
     * Looks only at added devices; an empty type set gives an empty list.
     */
    public List<Device> getDevicesByType(Set<DeviceType> deviceTypes) {
        List<Device> deviceList = new ArrayList<Device>();
        for (Device device : devices) {
            if (deviceTypes.contains(device.getDeviceType()))
                deviceList.add(device);
        }
        return deviceList;
    }

    /**
     * Collected into a set, so devices that share a name count once; a null list gives an empty
     * set.
     */
    public Set<String> getDeviceNames(List<Device> deviceList) {
        Set<String> deviceNameList = new HashSet<String>();
        if (deviceList != null) {
            for (Device device : deviceList) {
                deviceNameList.add(device.getDeviceInfo().getName());
            }
        }
        return deviceNameList;
    }

    /**
     * An out-of-range row, negative ones included, gives null instead of throwing; any other
     * exception is logged and also gives null.
     */
    public Device getDeviceAt(int row) {
        try {
            return getDevices().get(row);
        } catch (IndexOutOfBoundsException e) {
            return null;
        } catch (Exception e) {
            _log.error("Got exception", e);
            return null;
        }
    }

    /**
     * A device that an agent binds keeps its status (the agent's commands need it Ready, Open or Unknown; InUse is
     * a cloud reservation); deactivate puts a released one back to open or ready.
     */
    public void registerDeviceForUse(Device device, boolean inUse) {
        if (!inUse) {
            deactivate(device);
        }
    }

    /**
     * Open when the device's window is visible, otherwise Ready, whatever the previous status was.
     */
    public void deactivate(Device device) {
        device.setDeviceStatus(device.isWindowVisible() ? DeviceStatus.Open : DeviceStatus.Ready);
    }

    /**
     * Only notifies listeners with the given status; the device's own status is not changed by
     * this method.
     */
    public void setDeviceStatus(Device device, DeviceStatus status) {
        notifyStatusChanged(device, status);
    }

    /**
     * Listeners are called in list order; an exception from one is logged and the remaining
     * listeners still get the event.
     */
    private void notifyStatusChanged(Device device, DeviceStatus status) {
        for (DeviceListener listener : listeners) {
            try {
                listener.onEvent(device, status);
            } catch (Exception e) {
                _log.error("Error in deviceStatusChange of listener: " + listener, e);
            }
        }
    }

    /**
     * The addition is announced through each listener's onStop callback, and each listener is
     * isolated from the others' failures.
     */
    private void notifyDeviceAdded(Device device) {
        for (DeviceListener listener : listeners) {
            try {
                listener.onStop(device);
            } catch (Exception e) {
                _log.error("Error in deviceAdded of listener: " + listener, e);
            }
        }
    }

    /**
     * Announced through each listener's onRestart callback; the disconnect handlers call this
     * before disconnecting the device.
     */
    public void notifyRecordingStopped(Device device) {
        for (DeviceListener listener : listeners) {
            try {
                listener.onRestart(device);
            } catch (Exception e) {
                _log.error("Error in stopRecording of listener: " + listener, e);
            }
        }
    }

    /**
     * The removal is announced through each listener's onError callback.
     */
    private void notifyDeviceRemoved(Device device) {
        for (DeviceListener listener : listeners) {
            try {
                listener.onError(device);
            } catch (Exception e) {
                _log.error("Error in deviceRemoved of listener: " + listener, e);
            }
        }
    }

    /**
     * An edit is announced through each listener's onStart callback.
     */
    public void notifyDeviceEdited(Device device) {
        for (DeviceListener listener : listeners) {
            try {
                listener.onStart(device);
            } catch (Exception e) {
                _log.error("Error in deviceEdited of listener: " + listener, e);
            }
        }
    }

    /**
     * Writes the single setting "devices" as each device info's text joined by ";;", so three
     * devices A, B and C give "A;;B;;C". iOS app simulators are left out and are not restored by
     * init. The project is saved without aliases first.
     */
    public void saveDevices() {
        StringBuffer deviceListStr = new StringBuffer();
        boolean firstDevice = true;

        ProjectManager.getInstance().saveWithoutAliases();
        for (Device device : devices) {
            if (DeviceType.IOS_APP == device.getDeviceType()
                    && device.isEmulator()) {
                continue;
            }

            if (!firstDevice)
                deviceListStr.append(";;");

            deviceListStr.append(device.getDeviceInfo().toString());
            firstDevice = false;
            // Each device that is written to the list also saves its own info.
            device.getDeviceInfo().save();
        }
        AppConfiguration.getInstance().setSetting("devices", deviceListStr.toString());
    }

    /**
     * Closes each device, swaps in a new empty list instead of clearing the old one, and closes
     * the iOS registry; listeners are not notified and nothing is saved.
     */
    public void close() {
        for (Device device : devices)
            device.close();
        devices = new CopyOnWriteArrayList<Device>();
        IosDeviceRegistry.getInstance().close();
    }

    /**
     * Saves the device list when the project closes and returns true unconditionally, so this
     * listener does not block closing.
     */
    @Override
    public boolean confirmClose(boolean canVeto) {
        saveDevices();
        return true;
    }

    @Override
    public void onSelectionChanged(ImageProject project) {
    }

    @Override
    public void onSelectedObjects(ComplexObject[] imageObjects) {
    }

    /**
     * Replays the saved list; getOrCreateDevice returns a device that findDevice already matches
     * instead of building another one.
     */
    @Override
    public void onProjectChanged(Project project, ProgressMonitor2 monitor) {
        init(null);
    }

    @Override
    public void onSceneChanged(SceneInfo sceneInfo) {
    }

    @Override
    public void onSelectionUpdated(ImageProject project) {
    }

    /**
     * Only an added device whose applyProperty accepts the bridge data becomes Unauthorized;
     * serials that are not listed are ignored.
     */
    @Override
    public void deviceUnauthorized(AndroidDevice adb) {
        Device d = findDevice("adb:" + adb.getSerialNumber());
        if (d != null) {
            if (d.applyProperty(adb, true)) {
                d.setDeviceStatus(DeviceStatus.Unauthorized);
            }
        }
    }

    @Override
    public void deviceConnected(AndroidDevice adb, String agentHost) {
        Device d = findDevice("adb:" + adb.getSerialNumber());
        DeviceInfoProvider prov = DeviceInfoProvider.getInstance();
        DeviceGenericInfo androidInfo_ = prov.getGenericInfo(d);

        _log.info(androidInfo_);
        if (d != null) {
            if (d.applyProperty(adb, false)) {
                AgentConnection agent = AgentRegistry.getInstance().findAgentIgnoreCase(agentHost);
                if (agent == null) {
                    // When no agent connection is registered for agentHost, the reservation info
                    // is refreshed against the loopback address instead.
                    DeviceListBuilder.updateFromCloud("127.0.0.1", d.getDeviceInfo());
                }

                // A reserved device goes to Open if isWindowVisible() is true, otherwise to Ready. A
                // device that is not reserved keeps its status and is only logged.
                if (d.getDeviceInfo().isReserved()) {
                    if (d.isWindowVisible()) {
                        d.setDeviceStatus(DeviceStatus.Open);
                    } else {
                        d.setDeviceStatus(DeviceStatus.Ready);
                    }
                } else {
                    _log.warn("Device " + d.getDeviceInfo().getName() + " is not reserved and it's status is "
                            + d.getStatus());
                }
            }
        }
    }

    /**
     * Returns at once in manual or legacy mode. On a first run with no app-level "devices"
     * setting, the project's "devices" value and all "alias." properties move into app settings
     * and are cleared from the project. Each ";;" entry is then rebuilt through getOrCreateDevice,
     * and entries that fail to build are skipped without logging.
     */
    public void init(String filterName) {
        if (StudioConfig.isManualMode() || StudioConfig.legacyMode)
            return;
        Project project = ProjectManager.getInstance().getCurrentProject();
        String deviceListStr = AppConfiguration.getInstance().getSetting("devices");
        if (deviceListStr == null || deviceListStr.isEmpty()) {
            deviceListStr = project.getProperty("devices");
            if (deviceListStr != null && !deviceListStr.isEmpty()) {
                // Clearing the project copy after moving it means later runs read only the app
                // setting.
                project.setProperty("devices", null);
                AppConfiguration.getInstance().setSetting("devices", deviceListStr);
                Properties props = ProjectManager.getInstance().getCurrentProject().loadProperties();
                for (Object key : props.keySet()) {
                    String k = String.valueOf(key);
                    if (k.startsWith("alias.")) {
                        AppConfiguration.getInstance().setSetting(k, props.getProperty(k));
                        project.setProperty(k, null);
                    }
                }

            }
        }
        if (deviceListStr != null) {
            for (final String d : deviceListStr.split(";;")) {
                if (d.trim().isEmpty()) {
                    continue;
                }
                // The filter is lowercased but the entry is not: filter "ADB" keeps entry
                // "adb:ABC" but skips "ADB:ABC".
                if (filterName != null && !d.startsWith(filterName.toLowerCase())) {
                    continue;
                }
                Device device = null;
                try {
                    device = getOrCreateDevice(d);
                    // Only a Ready device whose info reports open is asked to check its
                    // connection.
                    if (device != null && device.getStatus() == DeviceStatus.Ready) {
                        if (device.getDeviceInfo() != null && device.getDeviceInfo().isOpen()) {
                            device.checkConnection();
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * The control is cached only after a positive check. An unsupported result logs its reason and
     * returns null, and the check runs again on the next call. It calls
     * IosSimulatorControl.checkSupport itself instead of reading simulatorSupport.
     */
    public IosSimulatorControl getSimulatorControl() {
        if (simulatorControl != null) {
            return simulatorControl;
        }
        Pair<Boolean, String> support = IosSimulatorControl.checkSupport();
        if (support.getKey()) {
            simulatorControl = IosSimulatorControl.getInstance();
            return simulatorControl;
        } else {
            _log.warn(support.getValue());
            return null;
        }

    }

    /**
     * Monitoring counts as enabled unless MONITORING_DISABLE is true, and a null settings object
     * counts as disabled. iOS devices that are local or emulators get no listener. With setEnable,
     * any earlier listener for the serial is detached and a new one is stored; it is attached to
     * the monitor only when monitoring is enabled.
     */
    public static void initDeviceMonitor(Device device, boolean setEnable) {
        DeviceMonitor monitor = DeviceMonitorManager.getInstance()
                .getMonitor(device.getDeviceInfo().getSerialNumber());

        AppConfiguration appConfig = (AppConfiguration) ProductSettings.getInstance();
        boolean isMonitoringEnabled = appConfig != null && !appConfig.getBoolean(ProjectProperty.MONITORING_DISABLE);
        if (isMonitoringEnabled) {
            monitor.configure(device.getDeviceInfo().getDeviceType(), device.getDeviceInfo().isRemote());
        }

        boolean isDevelopmentApple = (device.getDeviceInfo().getDeviceType() == DeviceType.IOS
                || device.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP)
                && (device.getDeviceInfo().isLocalDevice() || device.getDeviceInfo().isEmulator())
                ? true : false;

        if (isDevelopmentApple) {
            _log.warn("Could not initDeviceMonitor on device: " + device
                    + " because the device is simulator / has WiFi connection.");
        }

        if (setEnable && !isDevelopmentApple) {

            // Removing the old entry first ensures a repeat call replaces the listener on the
            // monitor instead of stacking a second one.
            SampleListener sl = deviceMonitors.remove(device.getDeviceInfo().getSerialNumber());
            if (sl != null) {
                monitor.removeListener(sl);
            }

            // The new listener is stored even when monitoring is disabled, so removeDeviceMonitor
            // can still find the entry.
            sl = new MonitorSampleListener();
            deviceMonitors.put(device.getDeviceInfo().getSerialNumber(), sl);
            if (isMonitoringEnabled) {
                monitor.addListener(sl);
            }

        }
    }

    /**
     * Detaches only a listener that initDeviceMonitor stored; for a serial without one, the
     * monitor is not touched.
     */
    public static void removeDeviceMonitor(Device device) {
        SampleListener listener = deviceMonitors.remove(device.getDeviceInfo().getSerialNumber());
        if (listener != null) {
            DeviceMonitor monitor = DeviceMonitorManager.getInstance()
                    .getMonitor(device.getDeviceInfo().getSerialNumber());
            monitor.removeListener(listener);
        }
    }

    /**
     * Listeners hear onRestart before the device disconnects; the device itself stays in the list.
     */
    @Override
    public void deviceDisconnected(AndroidDevice adb) {
        Device d = findDevice("adb:" + adb.getSerialNumber());
        if (d != null) {
            notifyRecordingStopped(d);
            d.disconnect();
        } else {
            _log.warn("Device wasn't found in DeviceManager list");
        }
    }

    /**
     * Two passes: the first device whose isAllowed accepts the name wins over any whose isBlocked
     * does, even one earlier in the list. Null when neither pass matches.
     */
    public Device findDevice(String nameParam) {
        for (Device device : devices) {
            if (device.isAllowed(nameParam))
                return device;
        }
        for (Device device : devices) {
            if (device.isBlocked(nameParam))
                return device;
        }
        return null;
    }

    @Override
    public void onMessage(String message) {
    }

    /**
     * Looks under "ios:" first and then "ios_app:", so when both exist for one serial only the
     * Safari entry is updated. Status is set only when it would change. If applyProperty declines,
     * control falls through to the not-found warning.
     */
    @Override
    public void iosDeviceConnected(IosDevice bridgeDevice) {
        Device d = findDevice("ios:" + bridgeDevice.getSerialNumber());
        if (d == null) {
            d = findDevice("ios_app:" + bridgeDevice.getSerialNumber());
        }
        Device found = d;
        if (found != null) {
            DeviceInfoProvider prov = DeviceInfoProvider.getInstance();
            DeviceGenericInfo iosGenericInfo = prov.getGenericInfo(found);
            _log.info(iosGenericInfo);
            if (found.applyProperty(bridgeDevice, false)) {
                DeviceListBuilder.updateFromCloud(bridgeDevice.getHostAndPort(), found.getDeviceInfo());

                if (found.getDeviceInfo().isReserved()) {
                    // The extra status comparison avoids setting the status again when the device
                    // already has the target value.
                    if (found.isWindowVisible() && found.getStatus() != DeviceStatus.Open) {
                        found.setDeviceStatus(DeviceStatus.Open);
                    } else if (!found.isWindowVisible() && found.getStatus() != DeviceStatus.Ready) {
                        found.setDeviceStatus(DeviceStatus.Ready);
                    }
                } else {
                    _log.warn("Device " + found.getDeviceInfo().getName() + " is not reserved and was left offline.");
                }
                return;
            }
        }
        _log.warn("Device " + bridgeDevice.getSerialNumber() + " wasn't found in DeviceManager list");
    }

    @Override
    public void iosDeviceDisconnected(IosDevice bridgeDevice) {
        Device d = findDevice("ios:" + bridgeDevice.getSerialNumber());
        if (d == null) {
            d = findDevice("ios_app:" + bridgeDevice.getSerialNumber());
        }
        // Only USB-hosted devices are disconnected here; a device found with another host logs the
        // same warning as one that was not found.
        if (d != null && "usb".equalsIgnoreCase(d.getDeviceInfo().getHost())) {
            notifyRecordingStopped(d);
            d.disconnect();
        } else {
            _log.warn("Device wasn't found in DeviceManager list");
        }

    }

    /**
     * Compared by identity, so the device being renamed is excluded; a case-sensitive match on any
     * other device's name means the name is taken.
     */
    public boolean isNameAvailable(String newName, AbstractDevice device) {
        for (Device d : devices) {
            if ((d != device) && newName.equals(d.getDeviceInfo().getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks each device in list order, case-insensitively, on three keys: the whole input as the
     * serial, the whole input as the info's text form, and the part after the first colon as the
     * name. "adb:Pixel" checks the name "Pixel"; an input with a leading colon is checked whole.
     */
    public String findSerialNumber(String nameEntered) {
        if (nameEntered == null || nameEntered.isEmpty()) {
            return null;
        }
        String firstPart = nameEntered;
        if (nameEntered.indexOf(':') > 0) {
            firstPart = nameEntered.split(":")[1];
        }
        for (Device currentDevice : devices) {
            
            if (currentDevice == null || currentDevice.getDeviceInfo() == null) {
                continue;
            }
            
            // The serial and text-form checks use the whole input, so "adb:ABC" matches a text
            // form of "adb:ABC" but not the serial "ABC".
            if(nameEntered.equalsIgnoreCase(currentDevice.getDeviceInfo().getSerialNumber())){
                return currentDevice.getDeviceInfo().getSerialNumber();

            } 
            if(nameEntered.equalsIgnoreCase(currentDevice.getDeviceInfo().toString())){
                return currentDevice.getDeviceInfo().getSerialNumber();

            } 
            if (firstPart.equalsIgnoreCase(currentDevice.getDeviceInfo().getName())) {
                return currentDevice.getDeviceInfo().getSerialNumber();
            }
        }
        return null;
    }

    public List<com.torlelin.device.android.DeviceListener> getAndroidListeners() {
        return androidListeners;
    }

    @Override
    public void onRefresh() {

    }
    
    /**
     * Succeeds with an empty message only if support is present and at least one simulator exists.
     * When the control allows one simulator at a time, it also requires that none is booted and
     * that no iOS app simulator is already added. Any exception turns into a false result that
     * carries its message.
     */
    public Pair<Boolean, String> checkSimulatorBooting() {
        Pair<Boolean, String> support = checkSimulatorSupport();
        if (!support.getLeft()) {
            return support;
        }

        IosSimulatorControl simulatorControl = getSimulatorControl();
        List<Simulator> simulators;
        try {
            simulators = simulatorControl.getSimulators();
            // An empty simulator list gives a message that names the minimal iOS version the
            // control requires.
            if (simulators.isEmpty()) {
                return Pair.of(false, "No available simulators. Simulators can be created through XCode and must have iOS version "
                        + simulatorControl.getMinimalIosVersion() + " and up.");
            }

            if (simulatorControl.isSingleSimulatorOnly()) {
                // The status text is compared case-insensitively with "booted".
                boolean anyBooted = simulators.stream().anyMatch(s -> "booted".equalsIgnoreCase(s.status));
                if (anyBooted) {
                    return Pair.of(false, "Only a single booted simulator is supported simultaneously");
                }

                // Counts only added devices that are both emulators and of type IOS_APP; a
                // Safari-type emulator does not block a new simulator.
                boolean anyiOSAppSimulators = getInstance().
                        getDevices().stream().
                        filter(Device::isEmulator).
                        filter(client -> client.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP).
                        findAny().isPresent();
                if (anyiOSAppSimulators) {
                    return Pair.of(false, "Please remove existing simulator from the Device Manager before adding a new one");
                }
            }
        }
        catch (Exception e) {
            String err = Strings.isNullOrEmpty(e.getMessage()) ? "" : e.getMessage();
            _log.debug("Failed to check whether there already is a booted simulator " + err);
            return Pair.of(false, "Failed to check simulator state " + err);
        }

        return Pair.of(true, "");
    }

    /**
     * The app setting is read on every call, so setting it to "false" in any case turns the
     * feature off even after a successful cached check. Any other value, or no value, leaves it
     * on. The platform check runs once and its result is cached.
     */
    public Pair<Boolean, String> checkSimulatorSupport() {
        String simulatorsEnabledProp = ProductSettings.getInstance().getSetting("ios.simulators.enable.feature");
        if (simulatorsEnabledProp != null && "false".equalsIgnoreCase(simulatorsEnabledProp)) {
            return Pair.of(false, "Simulators feature is disabled by an app property");
        }

        if (simulatorSupport.isEmpty()) {
            // Checks again under the lock so that two threads arriving together run checkSupport
            // only once.
            synchronized (simulatorSupport) {
                if (simulatorSupport.isEmpty()) {
                    simulatorSupport.set(IosSimulatorControl.checkSupport());
                }
            }
        }

        Pair<Boolean, String> support = simulatorSupport.get();
        // An unsupported result with no reason is answered with "Unknown reason", while the cached
        // pair itself stays as it is.
        if (!support.getLeft() && null == support.getValue()) {
            _log.warn("Simulator not supported, but the reason is unknown");
            return Pair.of(false, "Unknown reason");
        }

        return support;
    }
}
