/*
 * Keeps local devices in step with a cloud server. start() schedules a connectivity poll. When the
 * cache turns ready, startMonitoring builds FrameRateLimiter polling tasks and syncs devices; when
 * it stops being ready, stopMonitoring cancels them and refreshes everything once. Each device
 * sync pairs local devices with cached cloud records by serial number, updates their status, warns
 * about reservations ending soon and disconnects remote devices the cache no longer reports.
 * Device and cloud events recompute a reservation state that is pushed to every task.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.AdbManager;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.ios.IosDeviceUtils;
import com.torlelin.image.agent.cloudcache.CloudServerCache;
import com.torlelin.image.network.NetworkConditionsManager;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.application.StudioConfig;
import com.torlelin.utils.Reporter;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Single-constant enum used as the process-wide instance, listening to both device-manager events
 * and cloud server events.
 */
public enum CloudServerMonitor implements DeviceListener, CloudServerEventListener {
    MONITOR;

    protected static final Logger log = Logger.getLogger(CloudServerMonitor.class);
    private final Long initialWarningState = 10L;
    private final Long secondWarningState = 30L;
    private final String supportMessageEnabledKey = "device-support-message-enabled";
    private final String supportMessageContentKey = "device-support-message-content";
    private final String importApkFromCloudDeviceKey = "import-apk-from-cloud-device";
    private final String releaseWithoutCleanupEnabledKey ="device-release-without-cleanup-enabled";
    /**
     * Intervals are read once, when the enum constant is created. Each is taken in the TimeUnit
     * its task factory passes: milliseconds except server configuration (seconds), license
     * expiration and device interactions (minutes).
     */
    private final int monitorCloudConnectivityInterval = AppConfiguration.getInstance().getInteger(ProjectProperty.MONITOR_CLOUD_CONNECTIVITY_INTERVAL);
    private final int pollingUserInfoInterval = AppConfiguration.getInstance().getInteger(ProjectProperty.POLLING_USER_INFO_INTERVAL);
    private final int pollingDevicesInfoInterval = AppConfiguration.getInstance().getInteger(ProjectProperty.POLLING_DEVICES_INFO_INTERVAL);
    private final int pollingConfigurationInterval = AppConfiguration.getInstance().getInteger(ProjectProperty.POLLING_CONFIGURATION_INTERVAL);
    private final int pollingSimCardInfoInterval = AppConfiguration.getInstance().getInteger(ProjectProperty.POLLING_SIM_CARD_INFO_INTERVAL);
    private final int pollingNvProfilesInfoInterval = AppConfiguration.getInstance().getInteger(ProjectProperty.POLLING_NV_PROFILES_INFO_INTERVAL);
    private final int pollingApplicationsInfoInterval = AppConfiguration.getInstance().getInteger(ProjectProperty.POLLING_APPLICATIONS_INFO_INTERVAL);
    private final int pollingLicenseAccessInfoInterval = AppConfiguration.getInstance().getInteger(ProjectProperty.POLLING_LICENSE_ACCESS_INFO_INTERVAL);
    private final int pollingLicenseExpirationInfoInterval = AppConfiguration.getInstance().getInteger(ProjectProperty.POLLING_LICENSE_EXPIRATION_INFO_INTERVAL);
    private final int updateDeviceInteractionsInterval = AppConfiguration.getInstance().getInteger(ProjectProperty.UPDATE_DEVICE_INTERACTIONS_INTERVAL);
    /**
     * Minutes before the reservation end for each warning. checkReservationEnding tests the second
     * window before the first, so the second warning wins whenever both windows contain the end
     * time.
     */
    private final int reservationFirstWarningMinutes = getIntSetting(ProjectProperty.DEVICE_RESERVATION_ENDS_SOON_TIME_BEFORE_FIRST_WARNING_IN_MINUTES);
    private final int reservationSecondWarningMinutes = getIntSetting(ProjectProperty.DEVICE_RESERVATION_ENDS_SOON_TIME_BEFORE_SECOND_WARNING_IN_MINUTES);
    private long iterationCount = 0L;
    /**
     * True while monitoring is stopped and may be started. startMonitoring sets it false and
     * stopMonitoring sets it back to true; pollCloudConnectivity tests it to choose a transition.
     */
    private boolean monitoringActive = true;
    private boolean supportMessageEnabled = false;
    private boolean importApkFromCloudDevice = false;
    private String supportMessageContent = "";
    /**
     * Running polling tasks. Every access is synchronized on the list itself, because the
     * connectivity thread and device-listener callbacks both touch it.
     */
    private List<FrameRateLimiter> tasks;
    /**
     * Warning state per serial number. A serial with no entry never gets a reservation warning,
     * because only the stored states 10 and 20 match.
     */
    private Map<String, Long> reservationWarningStates;

    CloudServerMonitor() {
        tasks = new ArrayList();
        reservationWarningStates = new ConcurrentHashMap<>();
        CloudServerManager.getInstance().addListener(this);
        DeviceManager.getInstance().addListener(this);
    }

    /**
     * Points the cache at the controller and, unless the app works only locally, begins
     * connectivity polling. In local-only mode this call creates no monitor tasks.
     */
    public void start() {
        CloudServerCache.CACHE.setCloudServer(CloudServerController.CONTROLLER);
        if (!CloudEvent.workOnlyLocally) {
            startConnectivityMonitor();
        }
    }

    private void startConnectivityMonitor() {
        TaskExecutor.getInstance()
                .scheduleWithFixedDelay(
                        "Monitor Cloud Server Connectivity",
                        this::pollCloudConnectivity,
                        0,
                        monitorCloudConnectivityInterval,
                        TimeUnit.MILLISECONDS
                );
    }

    /**
     * Builds the standard task set under the tasks lock, then adds the SIM card task through
     * addTask, which takes the lock separately. It then pushes a forced reservation state so the
     * new tasks receive the current state.
     */
    private void createMonitorTasks() {
        synchronized (tasks) {
            tasks.add(createDeviceInfoTask());
            tasks.add(createServerConfigTask());
            tasks.add(createApplicationsTask());
            tasks.add(createLicenseExpirationTask());
            tasks.add(createLicenseAccessTask());
            tasks.add(createUserInfoTask());
            tasks.add(createNvProfileTask());
            tasks.add(createDeviceInteractionTask());
        }
        addSimCardTaskIfEnabled();
        updateReservationState(true);
    }

    private void addTask(FrameRateLimiter task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /**
     * Passes twice the polling interval for the two extra FrameRateLimiter arguments, unlike the
     * four-argument form most other tasks use.
     */
    private FrameRateLimiter createDeviceInfoTask() {
        return new FrameRateLimiter(MonitorType.DeviceInfo,
                this::refreshDeviceInfo,
                pollingDevicesInfoInterval,
                pollingDevicesInfoInterval * 2,
                pollingDevicesInfoInterval * 2,
                TimeUnit.MILLISECONDS);
    }

    private FrameRateLimiter createServerConfigTask() {
        return new FrameRateLimiter(MonitorType.ServerConfig,
                this::refreshServerConfig,
                pollingConfigurationInterval,
                TimeUnit.SECONDS);
    }

    private FrameRateLimiter createApplicationsTask() {
        return new FrameRateLimiter(MonitorType.Applications,
                this::refreshApplications,
                pollingApplicationsInfoInterval,
                TimeUnit.MILLISECONDS);
    }

    private FrameRateLimiter createLicenseExpirationTask() {
        return new FrameRateLimiter(MonitorType.LicenseExpiration,
                this::refreshLicenseExpiration,
                pollingLicenseExpirationInfoInterval,
                TimeUnit.MINUTES);
    }

    private FrameRateLimiter createLicenseAccessTask() {
        return new FrameRateLimiter(MonitorType.LicenseAccess,
                this::refreshLicenseAccess,
                pollingLicenseAccessInfoInterval,
                pollingLicenseAccessInfoInterval,
                pollingLicenseAccessInfoInterval,
                TimeUnit.MILLISECONDS);
    }

    private FrameRateLimiter createUserInfoTask() {
        return new FrameRateLimiter(MonitorType.UserInfo,
                this::refreshUserInfo,
                pollingUserInfoInterval,
                TimeUnit.MILLISECONDS);
    }

    private FrameRateLimiter createNvProfileTask() {
        return new FrameRateLimiter(MonitorType.NVProfile,
                this::refreshNvProfiles,
                pollingNvProfilesInfoInterval,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Checked only when tasks are created, so enabling the SIM card service later takes effect at
     * the next startMonitoring.
     */
    private void addSimCardTaskIfEnabled() {
        if (isSimCardServiceEnabled()) {
            addTask(new FrameRateLimiter(MonitorType.SimCardInfo,
                    this::refreshSimCardInfo,
                    pollingSimCardInfoInterval,
                    TimeUnit.MILLISECONDS));
        }
    }

    private FrameRateLimiter createDeviceInteractionTask() {
        FrameRateLimiter task = new FrameRateLimiter(MonitorType.DeviceInteraction,
                this::updateDeviceInteractions,
                updateDeviceInteractionsInterval,
                TimeUnit.MINUTES);
        task.start();
        return task;
    }

    /**
     * Only two transitions occur: ready while stopped starts monitoring, and not ready while
     * running stops it. Any other combination leaves things as they are, so polls in a steady
     * state do nothing.
     */
    private void pollCloudConnectivity() {
        boolean cloudReady = CloudServerCache.CACHE.isCloudReady();
        if (isStartRequired(cloudReady)) {
            startMonitoring();
        } else if (isStopRequired(cloudReady)) {
            stopMonitoring();
        }
    }

    private boolean isStartRequired(boolean cloudReady) {
        return cloudReady && monitoringActive;
    }

    private boolean isStopRequired(boolean cloudReady) {
        return !cloudReady && !monitoringActive;
    }

    /**
     * The flag is cleared only after every setup step. An exception from any step propagates out
     * of pollCloudConnectivity with the flag still true.
     */
    private void startMonitoring() {
        log.info("Start monitoring cloud server");
        initCloudCache();
        createMonitorTasks();
        updateDevicesInfo();
        updateReservationState(true);
        monitoringActive = false;
    }

    /**
     * Cancels every task with interruption and empties the list under the lock, then runs each
     * refresh once on the calling thread. The support message is cleared first, but
     * refreshServerConfig inside refreshAll can set it again from whatever the cache holds.
     */
    private void stopMonitoring() {
        log.info("Stop monitoring cloud server");
        resetSupportMessage();
        synchronized (tasks) {
            tasks.forEach(task -> task.getFuture().cancel(true));
            tasks.clear();
        }
        refreshAll();
        monitoringActive = true;
    }

    private void refreshDeviceInfo() {
        CloudServerCache.CACHE.pollDevices();
        updateDevicesInfo();
    }

    private void refreshServerConfig() {
        CloudServerCache.CACHE.pollServerConfiguration();
        loadCloudServerConfiguration();
    }

    private void refreshApplications() {
        CloudApplicationsLoader.getInstance().reloadApplications();
    }

    private void refreshLicenseExpiration() {
        CloudServerCache.CACHE.pollLicenseExpiration();

    }

    private void refreshLicenseAccess() {
        CloudServerCache.CACHE.pollClientAccessLicense();
    }

    private void refreshUserInfo() {
        CloudServerCache.CACHE.pollUserInfo();
    }

    private void refreshNvProfiles() {
        NetworkConditionsManager.getInstance().loadProfileNames();
    }

    /**
     * Rechecks the setting on every run, so turning the SIM service off stops further
     * device-monitor starts even while the task stays scheduled.
     */
    private void refreshSimCardInfo() {
        if (isSimCardServiceEnabled()) {
            CloudServerCache.CACHE.startDeviceMonitor();
        }
    }

    private void updateDeviceInteractions() {
        DeviceInteractionTracker.getInstance().update();
    }

    /**
     * Calls every refresh in sequence on the current thread. An exception from one skips the rest,
     * while updateDevicesInfo inside refreshDeviceInfo swallows its own errors.
     */
    private void refreshAll() {
        refreshDeviceInfo();
        refreshServerConfig();
        refreshApplications();
        refreshLicenseExpiration();
        refreshLicenseAccess();
        refreshUserInfo();
        refreshNvProfiles();
        refreshSimCardInfo();
        updateDeviceInteractions();
    }

    private void initCloudCache() {
        CloudServerCache.CACHE.pollConnectivityInfo();
        CloudServerCache.CACHE.pollServerAddress();
    }

    /**
     * One sync pass: pair devices with cache records, update each, then disconnect remote devices
     * missing from the pairing. An Exception logs a warning and any other Throwable only a debug
     * line. Either way the pass stops where it failed, so later devices and the removal step are
     * skipped that round.
     */
    private void updateDevicesInfo() {
        try {
            logIteration();
            Map<Device, CloudServerDeviceInfo> map = getCloudDevicesInfo();
            map.forEach(this::updateDevice);
            disconnectRemovedDevices(collectSerialNumbers(map));
        } catch (Exception e) {
            log.warn("Could not update devices info from cache cloud server devices.", e);
        } catch (Throwable e) {
            log.debug("Throwable was thrown from cloud server update devices info from cache.", e);
        }
    }

    /**
     * Trace logging fires on iterations 0, 60, 120 and so on, and the expiring-profile notice on
     * 0, 9600, 19200. Both fire on the first pass because the counter starts at 0.
     */
    private void logIteration() {
        if (iterationCount % 60 == 0) {
            log.trace("Monitor devices that are connected to cloud server. Iteration: " + iterationCount);
        }
        if (iterationCount % 9600 == 0) {
            IosDeviceUtils.notifyExpiringProfiles();
        }
        iterationCount++;
    }

    private void resetSupportMessage() {
        supportMessageContent = "";
        supportMessageEnabled = false;
    }

    private void loadCloudServerConfiguration() {
        applyServerConfiguration(CloudServerCache.CACHE.getCloudServerConfiguration());
    }

    /**
     * A missing or empty release flag defaults to false. The other boolean keys rely on
     * Boolean.parseBoolean returning false for null, and supportMessageContent becomes null when
     * its key is absent. If anything throws, such as a null map, the release flag is forced to
     * false, and fields assigned before the failure keep their new values.
     */
    private void applyServerConfiguration(Map<String, String> map) {
        try{
            String value = map.get(releaseWithoutCleanupEnabledKey);
           if(value==null || value.isEmpty()){
               value = "false";
           }
            CloudSettings.setReleaseWithoutCleanupEnabled(Boolean.parseBoolean(value));
            supportMessageEnabled = Boolean.parseBoolean(map.get(supportMessageEnabledKey));
            supportMessageContent = map.get(supportMessageContentKey);
            importApkFromCloudDevice = Boolean.parseBoolean(map.get(importApkFromCloudDeviceKey));
        }catch (Throwable t){
            CloudSettings.setReleaseWithoutCleanupEnabled(false);
        }

    }

    /**
     * Keys local devices by serial, keeps those the cache knows and maps each Device to its cached
     * record. Duplicate serial numbers among local devices make Collectors.toMap throw
     * IllegalStateException, which updateDevicesInfo catches as a failed pass.
     */
    public Map<Device, CloudServerDeviceInfo> getCloudDevicesInfo() {
        return mapBySerialNumber(DeviceManager.getInstance().getDevices())
                .entrySet()
                .stream()
                .filter(getCacheInfoPredicate())
                .collect(Collectors.toMap(Map.Entry::getValue, getCacheInfoFunction()));
    }

    private Function<Map.Entry<String, Device>, CloudServerDeviceInfo> getCacheInfoFunction() {
        return entry -> CloudServerCache.CACHE.getDevice(entry.getKey());
    }

    private Predicate<Map.Entry<String, Device>> getCacheInfoPredicate() {
        return entry -> CloudServerCache.CACHE.getDevice(entry.getKey()) != null;
    }

    /**
     * Status strings are compared ignoring case. Only an online record refreshes local device
     * info, and non-remote devices stop there. For remote devices, the result of
     * setAutoRefresh(false) marks the info as ignored, feeds the reservation check and picks the
     * branch. Offline disconnects; any other non-online status maps to Unauthorized, Error or
     * Offline; online with true restores Open or Ready; online with false releases the device.
     */
    private void updateDevice(Device device, CloudServerDeviceInfo deviceInfo) {
        boolean isOffline = "offline".equalsIgnoreCase(deviceInfo.getDeviceStatus());
        boolean isOnline = "online".equalsIgnoreCase(deviceInfo.getDeviceStatus());
        if(isOnline) {
            device.getDeviceInfo().updateFromCloudInfo(deviceInfo);
        }
        if (!device.getDeviceInfo().isRemote()) {
            return;
        }
        applyAudioSupport(device, deviceInfo);
        boolean refreshed = device.setAutoRefresh(false);
        device.getDeviceInfo().setIgnored(refreshed);
        boolean cached = isCachedDevice(device);
        checkReservationEnding(deviceInfo, device, refreshed);
        if (isOffline) {
            disconnectDevice(device);
        } else if (!isOnline) {
            markUnavailableStatus(device, deviceInfo);
        } else  if (refreshed) {
            restoreOpenState(device);
        } else {
            releaseIfRequired(device, cached);
        }
    }

    private Map<String, Device> mapBySerialNumber(List<Device> devices) {
        return devices.stream().collect(Collectors.toMap(
                device -> device.getDeviceInfo().getSerialNumber(),
                device -> device));
    }

    /**
     * Collected from paired devices only, so a remote device without a cache record is absent from
     * the set and gets disconnected.
     */
    private Set<String> collectSerialNumbers(Map<Device, CloudServerDeviceInfo> map) {
        return map.keySet().stream()
                .map(device -> device.getDeviceInfo().getSerialNumber())
                .collect(Collectors.toSet());
    }

    private void releaseIfRequired(Device device, boolean cached) {
        boolean disconnected = disconnectForRelease(device);
        if (cached && disconnected) {
            notifyReleasedByAdmin(device);
        }
    }

    /**
     * Reservation is read on entry, before any disconnect. Open or Ready devices are disconnected
     * without a status change, and only that case returns true. An unreserved BaseDevice2 whose
     * status is not yet Unreserved is also reported to AdbManager as disconnected. The status then
     * becomes InUse if reserved, otherwise Unreserved.
     */
    private boolean disconnectForRelease(Device device) {
        final boolean reserved = device.isReserved();
        boolean disconnected = false;
        if (device.getStatus() == DeviceStatus.Open
                || device.getStatus() == DeviceStatus.Ready) {
             disconnectWithoutStatusChange(device);
            disconnected = true;
        }
        if (!reserved && !device.getStatus().equals(DeviceStatus.Unreserved)) {
            if (device instanceof BaseDevice2)
                AdbManager.getInstance().onDeviceDisconnected(device.getDeviceInfo());
        }
        setDeviceStatus(device, reserved ? DeviceStatus.InUse : DeviceStatus.Unreserved);
        return disconnected;
    }

    private void restoreOpenState(Device device) {
        if (device.getStatus() != DeviceStatus.Open) {
            if(device.getSession()!=null) {
                setDeviceStatus(device, DeviceStatus.Open);
            } else {
                setDeviceStatus(device, DeviceStatus.Ready);
            }
        }
    }

    private void notifyReleasedByAdmin(Device device) {
        Reporter.reportStep("Device " + device.getDeviceInfo().getName() + " released by cloud admin", "");
    }

    private boolean isCachedDevice(Device device) {
        return CloudServerCache.CACHE.hasDevice(device.getDeviceInfo().getSerialNumber());
    }

    /**
     * Any status other than unauthorized or error, including null or an unknown string, ends as
     * Offline.
     */
    private void markUnavailableStatus(Device device, CloudServerDeviceInfo deviceInfo) {
        if ("unauthorized".equalsIgnoreCase(deviceInfo.getDeviceStatus())) {
            setDeviceStatus(device, DeviceStatus.Unauthorized);
        } else if ("error".equalsIgnoreCase(deviceInfo.getDeviceStatus())) {
            setDeviceStatus(device, DeviceStatus.Error);
        } else {
            setDeviceStatus(device, DeviceStatus.Offline);
        }
    }

    /**
     * A missing audio flag throws when unboxed, which lands in the catch and records no audio
     * support.
     */
    private void applyAudioSupport(Device device, CloudServerDeviceInfo deviceInfo) {
        try {
            device.setAudioSupported(deviceInfo.getAudioSupport().booleanValue());
        } catch (Exception e) {
            device.setAudioSupported(false);
        }
    }

    private void disconnectRemovedDevices(Set<String> serialNumbers) {
        DeviceManager.getInstance().getDevices()
                .forEach(device -> disconnectIfRemoved(serialNumbers, device));
    }

    private void disconnectIfRemoved(Set<String> serialNumbers, Device device) {
        String serialNumber = device.getDeviceInfo().getSerialNumber();
        if (device.getDeviceInfo().isRemote()
                && !serialNumbers.contains(serialNumber)) {
            disconnectDevice(device);
        }
    }

    // Warning states per device: 10 = none shown yet, 20 = first warning shown, 30 = second warning shown
    private void checkReservationEnding(CloudServerDeviceInfo deviceInfo, Device device, boolean reservationOpen) {
        Long thirdWarningState = 20L;
        String serialNumber = device.getDeviceInfo().getSerialNumber();
        String name = device.getDeviceInfo().getName();
        // Runs only when setAutoRefresh(false) returned true and the device is Open. Example with
        // first = 15 and second = 5 minutes: an end 10 minutes away lies outside now+5 but inside
        // now+15, so state 10 shows the first warning and moves to 20. At 4 minutes away, now+5
        // passes the end, so state 10 or 20 shows the second warning and moves to 30, after which
        // nothing more is shown.
        if (reservationOpen && device.getStatus() == DeviceStatus.Open) {
            DateTime now = new DateTime();
            DateTime ownershipEnd = deviceInfo.getOwnershipEnd();
            DateTime secondWarningTime = now.plus(TimeUnit.MINUTES.toMillis(reservationSecondWarningMinutes));
            DateTime firstWarningTime = now.plus(TimeUnit.MINUTES.toMillis(reservationFirstWarningMinutes));
            // Null when resetReservationWarning was never called for this serial; null equals none
            // of the states, so no warning appears.
            Long currentState = reservationWarningStates.get(serialNumber);
            if (secondWarningTime.isAfter(ownershipEnd.getMillis())) {
                if (initialWarningState.equals(currentState) || thirdWarningState.equals(currentState)) {
                    notifyReservationEnding(name, reservationSecondWarningMinutes);
                    reservationWarningStates.put(serialNumber, secondWarningState);
                }
            } else if (firstWarningTime.isAfter(ownershipEnd.getMillis())) {
                if (initialWarningState.equals(currentState)) {
                    notifyReservationEnding(name, reservationFirstWarningMinutes);
                    reservationWarningStates.put(serialNumber, thirdWarningState);
                }
            }
        }
    }

    private void notifyReservationEnding(String name, int minutes) {
        Reporter.getDelegate().showInfo("Reservation of device: " + name + " will end in less than " + minutes + " minutes");
    }

    /**
     * Errors are logged without the stack trace and not rethrown, so disconnectForRelease still
     * goes on to set the status.
     */
    private void disconnectWithoutStatusChange(Device device) {
        try {
            log.debug("Disconnect device: " + device.getDeviceInfo().getSerialNumber() + " without status change");
            device.disconnect();
            AdbManager.disconnectUnusedBridge(device.getDeviceInfo());
        } catch (Throwable e) {
            log.warn("Cannot disconnect device: " + device.getDeviceInfo().getSerialNumber() + " without status change");
        }
    }

    /**
     * Skipped for devices already Offline. The status is set before disconnecting, so it stays
     * Offline even when the disconnect fails and is only logged.
     */
    private void disconnectDevice(Device device) {
        try {
            if (device.getStatus() != DeviceStatus.Offline) {
                log.debug("Disconnect device: " + device.getDeviceInfo().getSerialNumber());
                setDeviceStatus(device, DeviceStatus.Offline);
                device.disconnect();
                AdbManager.disconnectUnusedBridge(device.getDeviceInfo());
            }
        } catch (Throwable e) {
            log.warn("Cannot disconnect device: " + device.getDeviceInfo().getSerialNumber());
        }
    }

    /**
     * No-op when the status is unchanged. After a change, the device cache is cleared only for a
     * move to Ready or Open, on a device in manual mode or with a visible window, while the cloud
     * license allows it.
     */
    private void setDeviceStatus(Device device, DeviceStatus status) {
        if (!device.getStatus().equals(status)) {
            device.setDeviceStatus(status);
            if (shouldNotifyStatusChange(device, status)) {
                device.clearCache();
            }
        }
    }

    private boolean shouldNotifyStatusChange(Device device, DeviceStatus status) {
        return isActiveStatus(status) &&
                canManageDevice(device) &&
                CloudServerCache.CACHE.isLicenseAllowed();
    }

    private boolean canManageDevice(Device device) {
        return StudioConfig.isManualMode() || device.isWindowVisible();
    }

    private boolean isActiveStatus(DeviceStatus status) {
        return DeviceStatus.Ready.equals(status) ||
                DeviceStatus.Open.equals(status);
    }
    public boolean isSupportMessageEnabled(){
        return supportMessageEnabled;
    }

    public String getSupportMessageContent(){
        return supportMessageContent;
    }

    public boolean isImportApkFromCloudDevice(){
        return importApkFromCloudDevice;
    }

    public  void resetReservationWarning(String serialNumber) {
        reservationWarningStates.put(serialNumber, initialWarningState);
    }

    private Integer getIntSetting(ProjectProperty setting) {
        return AppConfiguration.getInstance().getInteger(setting);
    }

    /**
     * True only when enabled and the content is non-null and non-empty; content is null after a
     * configuration without the content key.
     */
    public  boolean hasSupportMessage(){
        return supportMessageEnabled && supportMessageContent != null && !supportMessageContent.isEmpty();
    }

    private boolean isSimCardServiceEnabled(){
        return AppConfiguration.getInstance().getBoolean(ProjectProperty.SIM_CARD_SERVICE_COMPONENT_ENABLE);
    }

    /**
     * Any cloud addListener callback triggers an immediate device sync outside the polling
     * schedule; url and event are unused.
     */
    @Override
    public  void addListener(String url, CloudEvent event) {
       updateDevicesInfo();
    }

    @Override
    public  void removeListener(String deviceId, CloudEvent event) {}

    @Override
    public void onDeviceAdded(DeviceInfo deviceInfo) {}

    @Override
    public void onEvent(Device device, DeviceStatus status) {
        updateReservationState(false);
    }

    @Override
    public void onStart(Device device) {

    }

    @Override
    public void onStop(Device device) {
        updateReservationState(false);
    }

    @Override
    public void onError(Device device) {
        updateReservationState(false);
    }

    @Override
    public void onRestart(Device device) {

    }

    /**
     * Without force, legacy mode skips the work and only logs, which is what every device-listener
     * callback gets. The scan stops at the first remote device whose setAutoRefresh(true) returns
     * true, giving Live. While the controller is not ready, setAutoRefresh is not called, so any
     * remote device gives NoReservation. No remote device gives NoDevices.
     */
    private void updateReservationState(boolean force) {
        if ((force || !StudioConfig.legacyMode)) {
            boolean hasDevices = false;
            boolean liveReservation = false;
            for (Device device : DeviceManager.getInstance().getDevices()) {
                if (!device.getDeviceInfo().isRemote()) {
                    continue;
                }
                hasDevices = true;
                if (CloudServerController.CONTROLLER.isReady()) {
                    if (device.setAutoRefresh(true)) {
                        liveReservation = true;
                        break;
                    }
                }
            }
            CloudStatus state = CloudStatus.NoReservation;
            if (!hasDevices) {
                state = CloudStatus.NoDevices;
            } else if (liveReservation) {
                state = CloudStatus.Live;
            }
            CloudStatus finalState = state;
            synchronized (tasks) {
                tasks.forEach(task -> task.updateForState(finalState));
            }
        } else {
            log.info("Grid node will not init cloud monitors.");
        }
    }

    @Override
    public void onDeviceRemoved(DeviceInfo deviceInfo) {}
}
