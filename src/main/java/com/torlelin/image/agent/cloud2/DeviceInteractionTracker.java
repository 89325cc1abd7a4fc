/*
 * Reports each remote device's latest activity time to the cloud server, sending only devices
 * whose activity is newer than a stored baseline. The singleton seeds a baseline of now for every
 * remote device; then a stop resets it to now and an error drops it. CloudServerMonitor's
 * interaction task calls update periodically. The baseline advances only when updateDeviceTimes
 * returns without throwing.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class DeviceInteractionTracker implements DeviceListener {

    private final Logger log = Logger.getLogger(DeviceInteractionTracker.class);
    /**
     * Volatile so the double-checked lazy creation in getInstance publishes a fully built
     * instance.
     */
    private static volatile DeviceInteractionTracker instance = null;
    /**
     * Serial number to last reported or baseline time. update replaces the whole map rather than
     * editing it.
     */
    private Map<String, Date> lastInteractionTimes;
    private final Predicate<Device> isRemoteDevice = device -> device.getDeviceInfo().isRemote();

    private DeviceInteractionTracker() {
        initLastInteractions();
        DeviceManager.getInstance().addListener(this);
    }

    /**
     * Runs before the listener is registered and seeds remote devices through onStop, so activity
     * at or before creation is never reported.
     */
    private void initLastInteractions() {
        lastInteractionTimes = new ConcurrentHashMap<>();
        DeviceManager.getInstance().getDevices().stream()
                .filter(device -> device.getDeviceInfo().isRemote())
                .forEach(this::onStop);
    }

    public static DeviceInteractionTracker getInstance() {
        if (instance == null) {
            synchronized (DeviceInteractionTracker.class) {
                if (instance == null) {
                    instance = new DeviceInteractionTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Works on a copy: the change filter writes new times into it as it goes. The copy becomes the
     * baseline only if something changed and the send to a ready controller returned normally.
     * Otherwise the old baseline stays and the same devices are found again next time. Duplicate
     * serials make toMap throw; that and send failures are logged at debug.
     */
    public void update() {
        Map<String, Date> lastInteractions = new HashMap<>(lastInteractionTimes);
        try {
            List<Device> devices = DeviceManager.getInstance().getDevices();
            if (devices == null) {
                log.debug("No devices to send information with last interactions time");
                return;
            }
            Map<String, Date> cloudMap = devices.stream()
                    .filter(device -> device.getDeviceInfo() != null)
                    .filter(isRemoteDevice)
                    .filter(changedSince(lastInteractions))
                    .collect(toLastInteractionMap());
            if (!cloudMap.isEmpty() && CloudServerController.CONTROLLER.isReady()) {
                CloudServerController.CONTROLLER.updateDeviceTimes(cloudMap);
                lastInteractionTimes = lastInteractions;
            }
        } catch (Exception e) {
            log.debug("Error sending last device interactions to cloud server", e);
        }
    }

    /**
     * Devices with no activity time are never sent. The predicate mutates the map passed to it, so
     * it must run once per device.
     */
    private Predicate<Device> changedSince(Map<String, Date> lastInteractions) {
        return device -> device.getLastActivityTime() != null && isInteractionUpdated(device, lastInteractions);
    }

    /**
     * Example: baseline t1 and activity t2 after t1 sends t2 and stores it in the copy. On the
     * next run, with activity still t2, nothing is newer and the device is skipped.
     */
    private boolean isInteractionUpdated(Device device, Map<String, Date> lastInteractions) {
        String serial = device.getDeviceInfo().getSerialNumber();
        Date date = lastInteractions.get(serial);
        // A serial with no baseline gives a null date and counts as changed.
        if (date == null || device.getLastActivityTime().after(date)) {
            lastInteractions.put(serial, device.getLastActivityTime());
            return true;
        }
        return false;
    }

    private Collector<Device, ?, Map<String, Date>> toLastInteractionMap() {
        return Collectors.toMap(
                device -> device.getDeviceInfo().getSerialNumber(),
                Device::getLastActivityTime
        );
    }

    /**
     * A stop resets the baseline to now, so activity up to the stop is not reported later.
     */
    @Override
    public void onStop(Device device) {
        lastInteractionTimes.put(device.getDeviceInfo().getSerialNumber(), new Date());
    }

    /**
     * An error drops the baseline, so the device is sent on the next update whenever it has any
     * activity time.
     */
    @Override
    public void onError(Device device) {
        lastInteractionTimes.remove(device.getDeviceInfo().getSerialNumber());
    }

    @Override
    public void onRestart(Device device) {}

    @Override
    public void onEvent(Device device, DeviceStatus deviceStatus) {}

    @Override
    public void onStart(Device device) {}
}
