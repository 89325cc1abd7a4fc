/*
 * Keeps the one cloud server connection and sends device, licence, user and configuration queries
 * to it. connectServer replaces the whole servers map with a single entry keyed by the config's
 * toString. If login fails, that entry is the shared CloudEvent.getInstance() placeholder. A
 * fixed-delay monitor compares each live server's connected flag with a ping and retries
 * placeholders after five minutes. Most reads go through executeRequest, which runs a ValueSource
 * on the worker pool with a doubling timeout and falls back to the request's secondary value.
 * Reservation changes update the device's ignored flag and are broadcast to registered listeners;
 * lock guards servers and disconnectTimes during connect and remove.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.application.StudioConfig;
import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.cloudserver.api.CloudServerReservationInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.DeviceRecord;
import com.torlelin.image.agent.cloudcache.CloudServerCache;
import com.torlelin.image.agent.cloudrequest.CheckLicenseExpirationRequest;
import com.torlelin.image.agent.cloudrequest.CheckLicenseRequest;
import com.torlelin.image.agent.cloudrequest.GetAgentSimCardsRequest;
import com.torlelin.image.agent.cloudrequest.GetAllAppsRequest;
import com.torlelin.image.agent.cloudrequest.GetCloudConfigRequest;
import com.torlelin.image.agent.cloudrequest.GetConnectivityRequest;
import com.torlelin.image.agent.cloudrequest.GetDevicesRequest;
import com.torlelin.image.agent.cloudrequest.GetMssbDevicesRequest;
import com.torlelin.image.agent.cloudrequest.GetNonOfflineDevicesRequest;
import com.torlelin.image.agent.cloudrequest.GetNvProfilesRequest;
import com.torlelin.image.agent.cloudrequest.GetUserInfoRequest;
import com.torlelin.imagestudio.ServerConfig;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.licenseutil.LicenseManager2;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.remoting.RemoteAccessException;

public class CloudServerManager {
    private static Logger _log = Logger.getLogger(CloudServerManager.class);
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private static volatile CloudServerManager instance = null;
    private CloudServerConfigStore configStore;
    /**
     * Time from System.currentTimeMillis at which each URL was stored as the failed-connection
     * placeholder; collectStatusChanges uses it to decide when to retry. It is a plain HashMap,
     * and every access here happens while holding lock.
     */
    private Map<String, Long> disconnectTimes;
    /**
     * Maps a URL to its server; CloudEvent.getInstance() is kept as the value for a server that
     * failed to connect.
     */
    private Map<String, CloudEvent> servers;
    /**
     * Cached pool that runs request attempts and monitor reconnects, so a blocking remote call can
     * be abandoned on timeout without tying up the caller's thread.
     */
    private ExecutorService executor;
    /**
     * Mirrors the flag persisted through ProjectManager; blockAccess and unblockAccess update both
     * together.
     */
    public static boolean accessBlocked;
    /**
     * One writer - multiple readers.
     */
    private ReadWriteLock lock;
    /**
     * Copy-on-write, so the notify loops can iterate while listeners are added or removed; adding
     * a listener already present returns false and adds nothing.
     */
    private Set<CloudServerEventListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Attempt count and starting per-attempt timeout in milliseconds for executeRequest, read from
     * AppConfiguration once in the constructor.
     */
    private final int requestAttempts;
    private final int requestTimeout;
    /**
     * Five minutes, i.e. 300000 ms, that a failed server waits before collectStatusChanges retries
     * it.
     */
    private final long disconnectTimeout;
    /**
     * Milliseconds between monitor runs, fixed when scheduleMonitoring runs from the constructor.
     */
    private final long connectivityPeriod;
    private Long tokens;

    /**
     * Every field that init and the scheduled monitor use is assigned before init runs as the last
     * step.
     */
    private CloudServerManager() {
        servers = new ConcurrentSkipListMap<>();
        lock = new ReentrantReadWriteLock(false);
        configStore = new CloudServerConfigStore();
        disconnectTimes = new HashMap<>();
        executor = Executors.newCachedThreadPool(new CloudRequestThreadFactory("RemoteDevicesLogicWorker"));

        // Starts from the flag stored by ProjectManager, which blockAccess and unblockAccess
        // write.
        accessBlocked = ProjectManager.getInstance().isCloudServerAccessBlocked();
        requestAttempts = getRequestAttempts();
        requestTimeout = getRequestTimeout();
        connectivityPeriod = getConnectivityPeriod();
        disconnectTimeout = TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        init();
    }

    /**
     * The unsynchronized check skips the monitor once the manager exists; the second check inside
     * the block stops two threads that both saw null from each building a manager.
     */
    public static CloudServerManager getInstance() {
        if (instance == null) {
            synchronized (CloudServerManager.class) {
                if (instance == null)
                    instance = new CloudServerManager();
            }
        }
        return instance;
    }

    /**
     * Any failure yields false instead of an exception: no configured server (getServer throws on
     * a null URL), a null user info, or a null role.
     */
    public static boolean isAdmin() {
        try {
            CloudServerManager instance = getInstance();
            CloudServerUserInfo info = instance.getUserInfo(instance.getFirstServerName());
            return info != null && info.getRole().equals("Admin");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when an entry exists, is not the placeholder, and reports connected; everything
     * else, including exceptions, gives false.
     */
    public static boolean isCurrentServerValid() {
        try {
            CloudServerManager instance = getInstance();
            return instance.isServerReady(instance.getFirstServerName());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Holds the write lock while queuing the boot connect, so that task's connectServer blocks
     * until init has also scheduled monitoring and returned. With no stored configuration nothing
     * connects, but the monitor still starts.
     */
    private void init() {
        lock.writeLock().lock();
        try {
            ServerConfig config = configStore.getConfiguration();
            if (config != null) {
                // updateInDatabase is false because the configuration was just read from
                // configStore.
                TaskExecutor.getInstance().submit("Connect to cloud server at boot", () -> connectServer(config, false));
            }
            scheduleMonitoring();
            TaskExecutor.getInstance().submit("Start cloud server monitor", () -> CloudServerMonitor.MONITOR.start());
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean hasConfiguration() {
        return configStore.getConfiguration() != null;
    }

    private void scheduleMonitoring() {
        // Initial delay 0 and a repeat delay of connectivityPeriod, both in milliseconds.
        TaskExecutor.getInstance().scheduleWithFixedDelay("Monitor Cloud Servers", this::checkServers, 0, connectivityPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * The handlers run only after collectStatusChanges has released the read lock, so they never
     * execute while it is held.
     */
    private void checkServers() {
        Map<String, CloudEvent> recovered = new HashMap<>();
        Map<String, CloudEvent> lost = new HashMap<>();
        collectStatusChanges(recovered, lost);
        recovered.entrySet().forEach(this::handleServerRecovered);
        lost.entrySet().forEach(this::handleServerLost);
    }

    private void handleServerLost(Map.Entry<String, CloudEvent> entry) {
        _log.info("Cloud server at " + entry.getKey() + " got disconnected");
        onServerLost(entry.getKey(), entry.getValue());
    }

    private void handleServerRecovered(Map.Entry<String, CloudEvent> entry) {
        _log.info("Cloud server at " + entry.getKey() + " got reconnected");
        onServerRecovered(entry.getKey(), entry.getValue());
    }

    private void onServerLost(String key, CloudEvent value) {
    }

    private void onServerRecovered(String key, CloudEvent value) {
    }

    private void collectStatusChanges(Map<String, CloudEvent> recovered, Map<String, CloudEvent> lost) {
        lock.readLock().lock();
        try {
            for (Map.Entry<String, CloudEvent> entry : servers.entrySet()) {
                CloudEvent server = entry.getValue();
                String serverUrl = entry.getKey();
                // Identity comparison with the shared placeholder marks an entry whose last
                // connect failed.
                if (server == CloudEvent.getInstance()) {
                    Long disconnectedAt = disconnectTimes.get(entry.getKey());
                    // Example: a failure stored at t=0 with disconnectTimeout 300000 makes runs at
                    // 200000 do nothing; the first run after 300000 queues a reconnect. The
                    // reconnect goes to executor because connectServer needs the write lock, and
                    // ReentrantReadWriteLock does not grant it to a thread that holds the read
                    // lock. A reconnect that fails again stores a new time, so the wait restarts.
                    if ((System.currentTimeMillis() - disconnectedAt) > disconnectTimeout) {
                        executor.submit(() -> connectServer(new ServerConfig(serverUrl), false));
                    }
                } else {
                    // A change counts only when the stored flag disagrees with a live ping. A
                    // successful ping while flagged disconnected is recovered; a failed ping while
                    // flagged connected is lost; matching states are skipped.
                    boolean logicStatus = server.isConnected();
                    boolean networkStatus = server.ping();
                    if (logicStatus != networkStatus) {
                        if (networkStatus) {
                            recovered.put(entry.getKey(), server);
                        } else {
                            lost.put(entry.getKey(), server);
                        }
                    }
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Persists the block through ProjectManager before setting the static flag; the current
     * connection is left open.
     */
    public void blockAccess() {
        ProjectManager.getInstance().setCloudServerAccess(true);
        accessBlocked = true;
        _log.info("Access to Cloud Server is blocked until connection settings are fixed");
    }

    public void unblockAccess() {
        ProjectManager.getInstance().setCloudServerAccess(false);
        accessBlocked = false;
        _log.info("Access to Cloud Server is unblocked after successful login attempt");
    }

    public void removeServer(String url) {
        removeServerAndReleaseDevices(url);
    }

    /**
     * connectServer stores the configuration even when login fails; then getServer returns null
     * and listeners receive the URL with a null server.
     */
    public void addServer(ServerConfig serverData) {
        connectServer(serverData, true);
        notifyServerAdded(serverData.toString(), getServer(serverData.toString()));
    }

    /**
     * Keys come from a ConcurrentSkipListMap, so the list is in sorted key order; right after
     * connectServer it holds exactly one URL.
     */
    public List<String> getServerNames() {
        return servers.keySet().stream().collect(Collectors.toList());
    }

    /**
     * Null when nothing is stored, which makes getServer throw its not-configured
     * InternalException for callers that pass the result straight through.
     */
    public String getFirstServerName() {
        List<String> serverNames = getServerNames();
        if (serverNames != null && serverNames.size() > 0) {
            return serverNames.get(0);
        }
        return null;
    }

    /**
     * Throws for a null URL; returns null for an unknown URL or the failed-connection placeholder;
     * otherwise returns the CloudEvent, which may or may not be connected.
     */
    public CloudEvent getServer(String url) {
        if (url == null) {
            throw new InternalException(null, "Cloud Server is not configured", InternalException.USER_INPUT_ERROR);
        }
        CloudEvent cloudServer = servers.get(url);
        return cloudServer == CloudEvent.getInstance() ? null : cloudServer;
    }

    /**
     * Runs entirely under the write lock. A Throwable during creation or login, or a login that
     * leaves the server disconnected, turns the result into the placeholder and records the
     * failure time for the monitor. Every existing entry is then closed and removed, so the map
     * ends with only this URL whether or not login worked.
     */
    private void connectServer(ServerConfig serverData, boolean updateInDatabase) {
        lock.writeLock().lock();
        try {
            if (serverData == null) {
                throw new IllegalArgumentException("No server data was found");
            }
            CloudEvent cloudServer = CloudEvent.getInstance();
            boolean connected = false;
            try {
                cloudServer = CloudEvent.fromSettings(serverData);
                // The login: a successful one unblocks access, a 401 blocks it.
                connected = cloudServer.connect(true).isConnected();
            } catch (Throwable e) {
                _log.warn(e.getMessage(), e);
            }
            // A CloudEvent that was created but not logged in is closed before being swapped for
            // the placeholder.
            if (!connected && cloudServer != CloudEvent.getInstance()) {
                cloudServer.close();
                cloudServer = CloudEvent.getInstance();
            }
            if (cloudServer == CloudEvent.getInstance()) {
                disconnectTimes.put(serverData.toString(), System.currentTimeMillis());
            }
            // Closes the previous entry before clearing, including when its key equals the new
            // URL.
            servers.values().forEach(CloudEvent::close);
            servers.clear();
            servers.put(serverData.toString(), cloudServer);
            // Only addServer passes true; the boot and monitor reconnects leave configStore
            // untouched.
            if (updateInDatabase) {
                configStore.setConfiguration(serverData);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Error means no URL or a URL not in servers. Disconnected covers both the placeholder and a
     * stored server that reports not connected.
     */
    public ConnectionState2 getServerStatus(String url) {
        if (url == null || !servers.containsKey(url))
            return ConnectionState2.Error;
        CloudEvent cloudServer = getServer(url);
        if (cloudServer == null || !cloudServer.isConnected()) {
            return ConnectionState2.Disconnected;
        }
        return ConnectionState2.Connected;
    }

    public boolean isServerReady(String url) {
        try {
            return getServer(url).isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the third colon-separated field: "a:b:c:d" gives "c". Fewer than three fields, or a
     * null input, raises an exception and returns null.
     */
    public String extractIdPart(String serialNumber){
        try {
            return serialNumber.split(":")[2];
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Null when no server is configured; otherwise delegates to the first server.
     */
    public byte[] getSigningDataFor(String key) {
        String serverName = getFirstServerName();
        if (serverName != null) {
            return getServer(serverName).getSigningDataFor(key);
        } else {
            return null;
        }
    }

    /**
     * Reserves from now for the default number of hours.
     */
    public void reserveDevice(DeviceRecord entry) {
        DateTime start = new DateTime();
        DateTime end = addDefaultReservationHours(start);
        reserveDevice(entry, start, end);
    }

    private DateTime addDefaultReservationHours(DateTime start) {
        // The reservation length in hours is CloudSettings.defaultReservationHours.
        return start.plusHours(CloudSettings.defaultReservationHours);
    }

    /**
     * Does nothing when the record's key has no live server. The ownership window is written into
     * the record's own CloudServerDeviceInfo before sending. The device is marked ignored and
     * announced to listeners only if server.reserveDevice returns without throwing.
     */
    public void reserveDevice(DeviceRecord entry, DateTime start, DateTime end) {
        CloudEvent server = getServer(entry.getKey());
        if (server != null) {
            DeviceInfo deviceInfo = entry.getDevice();
            CloudServerDeviceInfo serverInfo = entry.getServerInfo();
            serverInfo.setOwnershipStart(start);
            serverInfo.setOwnershipEnd(end);
            server.reserveDevice(serverInfo);
            deviceInfo.setIgnored(true);
            notifyDeviceReserved(deviceInfo);
        }
    }

    /**
     * Sends the new window like reserveDevice but leaves the ignored flag and listeners unchanged.
     */
    public void updateReservation(DeviceRecord entry, DateTime start, DateTime end) {
        CloudEvent server = getServer(entry.getKey());
        if (server != null) {
            CloudServerDeviceInfo serverInfo = entry.getServerInfo();
            serverInfo.setOwnershipStart(start);
            serverInfo.setOwnershipEnd(end);
            server.reserveDevice(serverInfo);
        }
    }

    /**
     * With no live first server, the null server fails inside tryLoadSimToDevice, which returns
     * false.
     */
    public boolean loadSimToDevice(String udid, CloudServerSim sim) {
        CloudEvent server = getServer(getFirstServerName());
        return tryLoadSimToDevice(server, udid, sim);
    }

    /**
     * Any exception becomes false, so a rejected SIM and a missing server look the same to
     * callers.
     */
    public boolean tryLoadSimToDevice(CloudEvent server, String udid, CloudServerSim sim) {
        try {
            server.loadSimToDevice(udid, sim);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks the device up in CloudServerCache by UDID and passes false where releaseDevice passes
     * resetUIOnFailure.
     */
    public boolean tryReleaseDevice(CloudEvent server, String udid){
        try {
            server.releaseDevice(CloudServerCache.CACHE.getDevice(udid), false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean releaseDeviceOnCurrentServer(String udid){
        return tryReleaseDevice(getServer(getFirstServerName()), udid);
    }

    /**
     * Empty, modifiable list when the record's server is missing or failed.
     */
    public Collection<CloudServerReservationInfo> getReservations(DeviceRecord entry) {
        CloudEvent server = getServer(entry.getKey());
        if (server != null) {
            return server.getDeviceReservations(entry);
        }
        return new ArrayList<>();
    }

    /**
     * Defaults resetUIOnFailure to true.
     */
    public void releaseDevice(DeviceRecord entry, boolean ignoreException) {
        releaseDevice(entry, true, ignoreException);
    }

    /**
     * With ignoreException true the server call is skipped, and only the local ignored flag and
     * listeners are updated. With false, a server failure propagates before the device is marked
     * free.
     */
    public void releaseDevice(DeviceRecord entry, boolean resetUIOnFailure, boolean ignoreException) {
        CloudEvent server = getServer(entry.getKey());
        if (server != null) {
            DeviceInfo deviceInfo = entry.getDevice();
            if (!ignoreException) {
                server.releaseDevice(entry.getServerInfo(), resetUIOnFailure);
            }
            deviceInfo.setIgnored(false);
            notifyDeviceReleased(deviceInfo);
        }
    }

    /**
     * Brings a newly registered listener up to date: it gets addListener for each real server, but
     * not for placeholders. This runs under the read lock, so connect and remove cannot change the
     * map meanwhile.
     */
    public void notifyExistingServers(CloudServerEventListener listener) {
        lock.readLock().lock();
        try {
            servers.entrySet().stream().filter(entry -> entry.getValue() != CloudEvent.getInstance())
                    .forEach(entry -> listener.addListener(entry.getKey(), entry.getValue()));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Local devices are left as they are; for remote ones the ignored flag follows the server's
     * answer on whether the serial number is reserved.
     */
    public void updateReservedStatus(String url, DeviceInfo deviceInfo) {
        if (deviceInfo.isRemote()) {
            CloudEvent server = getServer(url);
            if (server != null) {
                deviceInfo.setIgnored(server.isDeviceReserved(deviceInfo.getSerialNumber()));
            } else {
                _log.warn("could not update reserved status for device " + deviceInfo);
            }
        }
    }

    /**
     * Checks run in priority order: evaluation restricts even with the cloud feature, legacy mode
     * allows even without it, then the CONNECT_TO_CLOUD feature allows, then manual mode
     * restricts, and anything else is allowed. Example: a manual-mode client with the feature and
     * no evaluation licence is not restricted, because the feature check comes first.
     */
    public boolean isCloudRestricted() {
        if (LicenseManager2.getInstance().isEvaluation()) {
            _log.trace("Connection to cloud is restricted (Evaluation)");
            return true;
        }
        if (StudioConfig.legacyMode) {
            _log.trace("Connection to cloud is not restricted (Grid Node)");
            return false;
        }
        if (LicenseManager3.getInstance().getFeatures().contains(LicenseFeature.CONNECT_TO_CLOUD)) {
            _log.trace("Connect to cloud feature found. Client is not cloud restricted");
            return false;
        }
        if (StudioConfig.manualMode) {
            _log.trace("Connection to cloud is restricted (Manual) without cloud feature");
            return true;
        }
        _log.trace("SeeTest automation is not cloud restricted by default");
        return false;
    }

    /**
     * Catches per device, so one failed release does not stop the loop in
     * removeServerAndReleaseDevices; a null entry is skipped.
     */
    private void releaseDeviceQuietly(DeviceRecord entry, boolean ignoreException) {
        if (entry != null) {
            try {
                releaseDevice(entry, ignoreException);
            } catch (Exception e) {
                _log.warn("Couldn't release device: " + entry.getCloudInfo().getDeviceId() + " " + e.getMessage());
            }
        }
    }

    /**
     * Outside manual mode ignoreException is true, so each device is freed locally without a
     * server call. Any exception in releasing or notifying is logged, and the configuration is
     * removed regardless; a missing or placeholder server therefore still gets dropped, though
     * listeners are not told.
     */
    private void removeServerAndReleaseDevices(String url) {
        CloudEvent server = getServer(url);
        _log.info("Removed cloud server at " + url );
        try {
            boolean ignoreException = !StudioConfig.isManualMode();
            Set<CloudServerDeviceInfo> devices = server.getReservedDevices();
            // Records take getFirstServerName as their key rather than url.
            List<DeviceRecord> entries = DeviceUtils.toDeviceRecords(devices, getFirstServerName());
            if (devices != null) {
                entries.forEach(entry -> releaseDeviceQuietly(entry, ignoreException));
            }
            notifyServerRemoved(url, server);
        } catch (Exception e) {
            _log.warn("Can not release all cloud server device", e);
        }
        removeServerConfiguration(url);
    }

    /**
     * Closes and drops the entry and forgets its disconnect time, so the monitor stops retrying
     * it. It also clears the stored configuration, so the next init finds none and does not
     * connect.
     */
    private void removeServerConfiguration(String url) {
        lock.writeLock().lock();
        try {
            CloudEvent cloudServer = servers.remove(url);
            if (cloudServer != null) {
                cloudServer.close();
            }
            disconnectTimes.remove(url);
            configStore.removeConfiguration();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean removeListener(CloudServerEventListener listener) {
        return listeners.remove(listener);
    }

    public boolean addListener(CloudServerEventListener listener) {
        return listeners.add(listener);
    }

    private void notifyDeviceReserved(DeviceInfo deviceInfo) {
        listeners.forEach(listener -> listener.onDeviceAdded(deviceInfo));
    }

    private void notifyDeviceReleased(DeviceInfo deviceInfo) {
        listeners.forEach(listener -> listener.onDeviceRemoved(deviceInfo));
    }

    /**
     * Unlike removal, an exception from one listener here propagates and the remaining listeners
     * are skipped.
     */
    private void notifyServerAdded(String url, CloudEvent cloudServer) {
        listeners.forEach(l -> l.addListener(url, cloudServer));
    }

    private void notifyServerRemoved(String url, CloudEvent cloudServer) {
        listeners.forEach(l -> notifyListenerOfRemoval(url, cloudServer, l));
    }

    /**
     * Each listener is wrapped on its own, so a failing one does not stop the others from hearing
     * about the removal.
     */
    private void notifyListenerOfRemoval(String url, CloudEvent cloudServer, CloudServerEventListener l) {
        try {
            l.removeListener(url, cloudServer);
        } catch (Exception e) {
            _log.error("Failed to notify cloud server remove", e);
        }
    }

    public void setTokens(Long tokens) {
        this.tokens = tokens;
    }

    public Long getTokens() {
        return tokens;
    }

    /**
     * Throws when no server is configured, because getServer rejects a null URL; returns false
     * when no user info comes back.
     */
    public boolean isPasswordAboutToExpire() {
        CloudServerUserInfo userInfo = getUserInfo(getFirstServerName());
        if (userInfo != null) {
            return userInfo.isPasswordAboutToExpire();
        }
        return false;
    }

    private int getRequestAttempts() {
        return AppConfiguration.getInstance().getInteger(ProjectProperty.REQUEST_ATTEMPTS);
    }

    private int getRequestTimeout() {
        return AppConfiguration.getInstance().getInteger(ProjectProperty.REQUEST_TIME_OUT_INTERVAL);
    }

    /**
     * Reads the property fresh on each call, unlike the period already given to the scheduler in
     * the constructor.
     */
    public long getConnectivityPeriod() {
        return AppConfiguration.getInstance().getInteger(ProjectProperty.CLOUD_SERVERS_CONNECTIVITY_PERIOD);
    }

    /**
     * Waits double on each try: requestTimeout 2000 and requestAttempts 3 give waits of 2000, 4000
     * and 8000 ms. The stream is lazy, so findFirst stops at the first final result; only a
     * timeout while connected asks for another try. If every attempt asks to retry, or
     * requestAttempts is 0, the secondary value is returned.
     */
    private Object executeRequest(ValueSource value) {
        return IntStream
                .iterate(requestTimeout, i -> i * 2)
                .limit(requestAttempts)
                .mapToObj((i) -> tryRequest(value, i))
                .filter(RequestResult::isFinal)
                .findFirst()
                .orElseGet(() -> new RequestResult(this, value.getSecondaryValue()))
                .getResult();
    }

    /**
     * Each attempt submits a fresh RequestCallable, so a retry repeats the remote call rather than
     * waiting longer on the first one. Every exception case returns a final result with the
     * secondary value; the type only picks the log message.
     */
    private RequestResult tryRequest(ValueSource value, int timeout) {
        Future<?> submit = executor.submit(new RequestCallable(this, value));
        try {
            Object result = submit.get(timeout, TimeUnit.MILLISECONDS);
            if (submit.isDone()) {
                return new RequestResult(this, result, true, false);
            }
        } catch (TimeoutException e) {
            return handleTimeout(value, timeout, submit, e);
        } catch (InterruptedException e) {
            return handleRequestError(RequestExceptionType.InterruptedRequestException, value, e);
        } catch (RemoteAccessException e) {
            return handleRequestError(RequestExceptionType.RemoteAccessRequestException, value, e);
        } catch (ExecutionException e) {
            return handleRequestError(RequestExceptionType.ExecutionRequestException, value, e);
        } catch (Exception e) {
            return handleRequestError(RequestExceptionType.RequestException, value, e);
        }
        return new RequestResult(this, null);
    }

    /**
     * Cancels with interrupt first. isConnected checks the first server, whichever server the
     * request targets; if it is connected the stream gets a non-final result and tries again.
     */
    private RequestResult handleTimeout(ValueSource value, int timeout, Future<?> submit, TimeoutException e) {
        submit.cancel(true);
        if (isConnected()) {
            _log.warn("Reached request time out, trying request again with " + timeout + " timeout");
            return new RequestResult(this, null, false, true);
        } else {
            return handleRequestError(RequestExceptionType.TimeoutRequestException, value, e);
        }
    }

    /**
     * Returns a final result holding the secondary value for every type. An ExecutionException
     * from the pool carries the cause's toString as its message, so a remote access failure inside
     * the request shows up here by class name.
     */
    private RequestResult handleRequestError(RequestExceptionType type, ValueSource value, Exception e) {
        switch (type) {
            case InterruptedRequestException:
                _log.error("Failed to retrieve " + value.toString() + " " + e.getMessage());
                break;
            case RemoteAccessRequestException:
                _log.error("Network disconnect, Failed to retrieve " + value.toString() + " " + e.getMessage());
                break;
            case ExecutionRequestException:
                if (e.getMessage() != null && e.getMessage().contains("RemoteAccessException")) {
                    _log.error("Network disconnect, Failed to retrieve " + value.toString() + " " + e.getMessage());
                } else {
                    _log.error("Failed to retrieve while execution " + value.toString() + " " + e.getMessage());
                }
                break;
            case TimeoutRequestException:
                _log.warn("Failed to connect to cloud server " + value.toString() + " not succeed");
                break;
            case RequestException:
                _log.error("Failed to retrieve " + value.toString() + " " + e.getMessage());
                break;
        }
        return new RequestResult(this, value.getSecondaryValue());
    }

    /**
     * Any failure, such as no configured server or a null for the placeholder, counts as not
     * connected.
     */
    private boolean isConnected() {
        try {
            CloudEvent server = getServer(getFirstServerName());
            return server.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls the first server directly, outside executeRequest, so no timeout or retry applies; the
     * same holds for initiateSms.
     */
    public void initiateCall(String deviceId, String number, int timeoutSec) {
        getServer(getFirstServerName()).initiateCall(deviceId, number, timeoutSec);
    }

    public void initiateSms(String deviceId, String number, String message) {
        getServer(getFirstServerName()).initiateSms(deviceId, number, message);
    }

    /**
     * Each getter below wraps one request type in executeRequest and casts the result; after a
     * failure or exhausted retries it returns that request's secondary value.
     */
    public CloudServerLicenseInfo getLicenseInfo(String url) {
        CloudEvent server = getServer(url);
        return (CloudServerLicenseInfo) executeRequest(new CheckLicenseRequest(server));
    }

    public CloudServerUserInfo getUserInfo(String url) {
        CloudEvent server = getServer(url);
        return (CloudServerUserInfo) executeRequest(new GetUserInfoRequest(server));
    }

    public boolean isCurrentServerConnected() {
        return isConnected();
    }

    public Map<String, String> getCloudServerConfiguration() {
        CloudEvent server = getServer(getFirstServerName());
        Object result = executeRequest(new GetCloudConfigRequest(server));
        return (Map<String, String>) result;
    }

    public List<CloudServerDeviceInfo> getReservedDevices(String url) {
        CloudEvent server = getServer(url);
        return (List<CloudServerDeviceInfo>) executeRequest(new GetNonOfflineDevicesRequest(server));
    }

    public List<CloudServerDeviceInfo> getDevices(String url) {
        CloudEvent server = getServer(url);
        return (List<CloudServerDeviceInfo>) executeRequest(new GetDevicesRequest(server));
    }

    public CloudServerLicenseInfo getLicense(String url) {
        CloudEvent server = getServer(url);
        Object result = executeRequest(new CheckLicenseExpirationRequest(server));
        return (CloudServerLicenseInfo) result;
    }

    public CloudServerLicenseInfo getCurrentLicense() {
        return getLicense(getFirstServerName());
    }

    /**
     * checkVersion sets both validate and silent. True runs a validated check directly on the
     * calling thread with no timeout or retry; false goes through executeRequest without
     * validation.
     */
    public CloudConnectionStatus getConnectionStatus(ServerConfig location, boolean checkVersion) {
        return getConnectionStatus(location, checkVersion, checkVersion);
    }

    public CloudConnectionStatus getConnectionStatus(ServerConfig location) {
        return getConnectionStatus(location, false);
    }

    /**
     * Builds the request from the given ServerConfig, not from a stored server entry.
     */
    private CloudConnectionStatus getConnectionStatus(ServerConfig location, boolean validate, boolean silent) {
        if (silent) {
            return (CloudConnectionStatus) new GetConnectivityRequest(location, validate).getPrimaryValue();
        } else {
            return (CloudConnectionStatus) executeRequest(new GetConnectivityRequest(location, validate));
        }
    }

    /**
     * Uses the first configured server.
     */
    public List<CloudServerSim> getAllSimCardForAgent(String deviceName) {
        return getSimCards(deviceName, getFirstServerName());
    }

    public List<CloudServerSim> getSimCards(String deviceName, String url) {
        CloudEvent server = getServer(url);
        return (List<CloudServerSim>) executeRequest(new GetAgentSimCardsRequest(server, deviceName));
    }

    public List<CloudServerMssbTerminal> getMssbTerminals(String agentName) {
        return getMssbTerminals(agentName, getFirstServerName());
    }

    public List<CloudServerMssbTerminal> getMssbTerminals(String agentName, String url) {
        CloudEvent server = getServer(url);
        return (List<CloudServerMssbTerminal>) executeRequest(new GetMssbDevicesRequest(server, agentName));
    }

    public List<CloudServerApplicationInfo> getApplications() {
        return getApplications(getFirstServerName());
    }

    public List<CloudServerApplicationInfo> getApplications(String url) {
        CloudEvent server = getServer(url);
        return (List<CloudServerApplicationInfo>) executeRequest(new GetAllAppsRequest(server));
    }

    /**
     * Sends the times straight to the server, without executeRequest's timeout and retry.
     */
    public void updateDates(Map<String, Date> times) {
        updateDatesOnServer(getServer(getFirstServerName()), times);
    }

    public void updateDatesOnServer(CloudEvent server, Map<String, Date> times) {
        server.sendLastDevicesInteractions(times);
    }

    /**
     * Resolves the first server before building the request; a placeholder arrives as null.
     */
    public List<CloudServerNVProfile> getNVProfiles() {
        return getNVProfiles(getServer(getFirstServerName()));
    }

    public List<CloudServerNVProfile> getNVProfiles(CloudEvent server) {
        return (List<CloudServerNVProfile>) executeRequest(new GetNvProfilesRequest(server));
    }
}
