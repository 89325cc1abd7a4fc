package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Local control of one USB connected iOS device through the device library: its instruments
 * session (launch, process ids, energy and resource sampling) and the foreground application the
 * agent knows of. One instance per serial number.
 */
public class IosDeviceManager {
    private static final Logger _log = Logger.getLogger(IosDeviceManager.class);
    /**
     * One manager per serial; computeIfAbsent keeps two threads from building two managers for one
     * device.
     */
    private static final Map<String, IosDeviceManager> managers = new ConcurrentHashMap<>();

    private final String serial;
    private ExperideviceLibrary$experi_instruments_t instruments;
    private volatile String frontMostApp;
    private volatile String foregroundLabel;
    private final Set<String> disabledApps = ConcurrentHashMap.newKeySet();
    private volatile boolean automationRestartRequested;
    private volatile boolean collecting;
    private volatile IosResourceSample lastSample;

    // Kept in fields so the native side never calls into collected callbacks.
    private final ExperideviceLibrary$on_instruments_message messageCallback = (type, message) -> {
        // Only app state notifications change the foreground app, and their text becomes it as is.
        if (type == ExperideviceLibrary.EXPERIDEVICE_INSTRUMENTS_APP_STATE_NOTIF && message != null) {
            frontMostApp = message.getString(0);
        }
        return 0;
    };
    private final ExperideviceLibrary$on_resource_usage_message resourceCallback = message -> {
        if (message != null) {
            // Only the newest message is kept; a later one overwrites one that readSample has not
            // taken yet.
            lastSample = new IosResourceSample(new Date(), message.getString(0));
        }
    };

    private ExperideviceLibrary$experi_syslog_t syslog;
    private final StringBuilder syslogText = new StringBuilder();
    private final ExperideviceLibrary$syslog_cb syslogCallback = b -> {
        // The native log thread appends here while readSyslog drains, so both take this lock.
        synchronized (syslogText) {
            // The mask turns each byte into the character of code 0 to 255: byte -61 becomes 195,
            // not a negative char.
            syslogText.append((char) (b & 0xff));
        }
    };

    private IosDeviceManager(String serial) {
        this.serial = serial;
    }

    public static IosDeviceManager forDevice(String serial) {
        // Creates the manager on first use; no native session opens until one is needed.
        return managers.computeIfAbsent(serial, IosDeviceManager::new);
    }

    public static void releaseDevice(String serial) {
        // Removed before closing, so a later forDevice builds a fresh manager.
        IosDeviceManager manager = managers.remove(serial);
        if (manager != null) {
            manager.closeSession();
        }
    }

    /**
     * Unlike releaseDevice, keeps the manager, so its foreground app and disabled apps outlive the
     * close; sessions reopen on next use.
     */
    public static void closeInstruments(String serial) {
        IosDeviceManager manager = managers.get(serial);
        if (manager != null) {
            manager.closeSession();
        }
    }

    public static boolean launchApplication(String bundleId, String serial) {
        // Creates the manager and opens its session when none exists yet.
        int result = ExperideviceLibrary.launch_via_instruments(forDevice(serial).session(), bundleId, "");
        return result == ExperideviceLibrary.EXPERIDEVICE_SUCCESS;
    }

    public static void installApplication(String appPath, String serial) {
        PointerByReference error = new PointerByReference();
        int result = ExperideviceLibrary.experi_install_app(serial, appPath, error);
        if (result != ExperideviceLibrary.EXPERIDEVICE_SUCCESS) {
            String message = error.getValue() != null ? error.getValue().getString(0) : "error " + result;
            throw new RuntimeException("Could not install " + appPath + " on " + serial + ": " + message);
        }
    }

    /**
     * Opened lazily and shared by all calls; synchronized so concurrent first calls open only one
     * session.
     */
    private synchronized ExperideviceLibrary$experi_instruments_t session() {
        if (instruments == null) {
            PointerByReference handle = new PointerByReference();
            int result = ExperideviceLibrary.create_instruments(serial, 0, messageCallback, handle);
            if (result != ExperideviceLibrary.EXPERIDEVICE_SUCCESS) {
                throw new IllegalStateException("Could not open instruments on " + serial + ": error " + result);
            }
            instruments = new ExperideviceLibrary$experi_instruments_t(handle.getValue());
        }
        return instruments;
    }

    /**
     * The device log that arrived since the last call (the capture starts on the first call).
     */
    public String readSyslog() {
        // Starting the capture uses this monitor, draining uses syslogText, so the native callback
        // never waits on this lock.
        synchronized (this) {
            if (syslog == null) {
                PointerByReference handle = new PointerByReference();
                int result = ExperideviceLibrary.experi_start_syslog(serial, syslogCallback, handle);
                if (result != ExperideviceLibrary.EXPERIDEVICE_SUCCESS) {
                    throw new IllegalStateException("Could not read the log of " + serial + ": error " + result);
                }
                syslog = new ExperideviceLibrary$experi_syslog_t(handle.getValue());
            }
        }
        synchronized (syslogText) {
            // Read and cleared under one lock, so no byte is returned twice or lost between the
            // two steps.
            String text = syslogText.toString();
            syslogText.setLength(0);
            return text;
        }
    }

    private synchronized void closeSession() {
        // Log capture stops before instruments; each handle is nulled so a second close does
        // nothing and the next use reopens.
        if (syslog != null) {
            ExperideviceLibrary.experi_stop_syslog(syslog);
            syslog = null;
        }
        if (instruments != null) {
            _log.info("Closing instruments of " + serial);
            ExperideviceLibrary.clean_instruments(instruments);
            instruments = null;
            // Collection ran on this session, so it is marked stopped with it.
            collecting = false;
        }
    }

    /**
     * Drops the instruments session; the next call opens a fresh one.
     */
    public void refreshSession() {
        closeSession();
    }

    public String getFrontMostApp() {
        return frontMostApp;
    }

    public void setForegroundApp(String bundleId) {
        this.frontMostApp = bundleId;
    }

    public void setForegroundLabel(String label) {
        this.foregroundLabel = label;
    }

    /**
     * True only the first time an application is marked, so it is relaunched once.
     */
    public boolean markAppDisabled(String bundleId) {
        return disabledApps.add(bundleId);
    }

    public void requestAutomationRestart() {
        automationRestartRequested = true;
    }

    /**
     * Restarts the device's automation services when too many launches asked for it.
     */
    public void prepareAutomation() {
        if (automationRestartRequested) {
            // The flag clears only after the restart call returns; if opening the session throws,
            // it stays set.
            ExperideviceLibrary.dtservicehub_restart_now(session());
            automationRestartRequested = false;
        }
    }

    public int findProcessId(String bundleId) {
        return ExperideviceLibrary.processIdentifierForBundleIdentifier(session(), bundleId);
    }

    /** Ends the app's process; false when it is not running. */
    public boolean closeApp(String bundleId) {
        int pid = findProcessId(bundleId);
        // Zero or a negative id is taken as not running.
        if (pid <= 0) {
            return false;
        }
        ExperideviceLibrary.killPid(session(), pid);
        return true;
    }

    public boolean launchApplication(String bundleId) {
        return launchApplication(bundleId, serial);
    }

    public void startEnergyMonitoring(long pid) {
        int result = ExperideviceLibrary.enable_sampling_pid(session(), pid);
        if (result != ExperideviceLibrary.EXPERIDEVICE_SUCCESS) {
            throw new IllegalStateException("Could not sample process " + pid + " on " + serial + ": error " + result);
        }
    }

    public void stopEnergyMonitoring(long pid) {
        ExperideviceLibrary.disable_sampling_pid(session(), pid);
    }

    public String getEnergySample(long pid) {
        // Null means no sample; otherwise the native string is freed after copying.
        Pointer sample = ExperideviceLibrary.sample_energy_attributes_of_pid(session(), pid);
        if (sample == null) {
            return null;
        }
        try {
            return sample.getString(0);
        } finally {
            ExperideviceLibrary.experifree(sample);
        }
    }

    public void startCollection() {
        ExperideviceLibrary.start_resource_usage_info(session(), resourceCallback);
        // Marks collection as started, so stopCollection calls the library only after this.
        collecting = true;
    }

    public void stopCollection() {
        // Skipped when not collecting, so stopping never opens a session only to stop it.
        if (collecting) {
            ExperideviceLibrary.stop_resource_usage_info(session());
            collecting = false;
        }
    }

    public boolean isCollecting() {
        return collecting;
    }

    /**
     * The latest resource usage message, each handed out once.
     */
    public IosResourceSample readSample() {
        // Each sample is handed out once; later calls return null until a new message arrives.
        IosResourceSample sample = lastSample;
        lastSample = null;
        return sample;
    }
}
