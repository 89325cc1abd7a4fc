/*
 * Caches cloud server data in a single enum instance, split into kinds keyed by SyncKind, each
 * with its own read-write lock and ready flag. Poll methods ask the CloudServerApi, or take a
 * default while it is not ready, store the result under the write lock and set the flag; reset
 * methods store the default and clear it. Getters return the stored value when the flag is set or
 * the cloud is not ready, and otherwise poll. CloudServerManager's addListener events refresh
 * every kind and removeListener events reset them; setCloudServer must run before any getter,
 * because the readiness check dereferences that field.
 */
package com.torlelin.image.agent.cloudcache;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.image.agent.cloud.DeviceRecord;
import com.torlelin.image.agent.cloud2.CloudConnectionStatus;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerConfigStore;
import com.torlelin.image.agent.cloud2.CloudServerController;
import com.torlelin.image.agent.cloud2.CloudServerEventListener;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.ServerConfig;
import com.torlelin.utils.Reporter;
import com.torlelin.utils.Resources;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public enum  CloudServerCache implements CloudServerEventListener {
    /**
     * The single constant is built when the enum class initializes, which runs the constructor and
     * registers it as a listener.
     */
    CACHE;


    private Logger _log =
            Logger.getLogger(CloudServerCache.class);

    /**
     * Log template for the fetch methods; %s takes a description, so "Cloud server address" gives
     * "Cloud server address cache not ready, Fetching info from cloud server".
     */
    private final String notReadyFormat =
            "%s cache not ready, Fetching info from cloud server";

    /**
     * Read once from AppConfiguration; field initializers run before the constructor body, so the
     * value is set when resetAll builds the first DeviceListManager. It is passed to every
     * DeviceListManager and gates starting and stopping SIM monitoring.
     */
    private final boolean simCardServiceEnabled = isSimCardServiceEnabled();

    /**
     * Null until setCloudServer; isCloudReady and every poll go through it.
     */
    private CloudServerApi cloudServer = null;

    /**
     * One flag per SyncKind, created at construction; a true flag means a poll stored that kind's
     * value since the last reset or clearReadyFlags.
     */
    private Map<SyncKind, AtomicBoolean> readyFlags;


    /**
     * One lock per SyncKind, created at construction and only read afterwards; each guards the
     * matching field below, with DEVICES guarding devicesInfo.
     */
    private Map<SyncKind, ReadWriteLock> locks;
    private String serverAddress;
    /**
     * Replaced as a whole by pollDevicesInfo and resetDevicesInfo; the device and SIM lookups read
     * it under the DEVICES read lock.
     */
    private DeviceListManager devicesInfo;
    private CloudServerUserInfo userInfo;
    private CloudServerLicenseInfo licenseExpiration;
    private CloudServerLicenseInfo clientAccessLicense;
    private CloudConnectionStatus connectivityInfo;
    private Map<String, String> serverConfiguration;


    /**
     * Locks and flags have to exist before resetAll, because every reset takes a lock and clears a
     * flag; registering with CloudServerManager comes last, so events only reach a fully
     * initialized cache.
     */
    CloudServerCache() {
        initLocks();
        initReadyFlags();
        resetAll();
        CloudServerManager.getInstance().addListener(this);
    }


    private void initLocks() {
        locks = new HashMap<>();
        Arrays.stream(SyncKind.values()).forEach(this::putLock);
    }

    private void initReadyFlags() {
        readyFlags = new HashMap<>();
        Arrays.stream(SyncKind.values()).forEach(this::resetReadyFlag);

    }

    /**
     * Map.put returns the replaced flag, null on the first call for a kind; initReadyFlags
     * discards it.
     */
    private AtomicBoolean resetReadyFlag(SyncKind feature) {
        return readyFlags.put(feature, new AtomicBoolean(false));

    }

    private ReadWriteLock putLock(SyncKind feature) {
        return locks.put(feature, new ReentrantReadWriteLock());
    }


    /**
     * Delegates to the server; while setCloudServer has not been called the field is null and this
     * throws NullPointerException.
     */
    public boolean isCloudReady() {
        return cloudServer.isReady();
    }


    /**
     * Clearing the flags first makes concurrent getters poll instead of returning values from
     * before the refresh. The address is polled before the devices because pollDevicesInfo reads
     * getServerAddress, which then returns the freshly cached value instead of polling again. Each
     * poll catches its own failures and resets its kind; this catch covers the rest, such as
     * startDeviceMonitor, and the first escaping exception skips the remaining steps.
     */
    public void refreshAll() {
        try {
            clearReadyFlags();
            pollServerAddress();
            pollServerConfiguration();
            pollConnectivityInfo();
            pollUserInfo();
            pollLicenseExpiration();
            pollClientAccessLicense();
            pollDevices();
            startDeviceMonitor();
        } catch (Exception ex) {
            _log.error(ex.getMessage());
        }

    }

    /**
     * Reads the stored field directly, without the lock or a poll, so it reflects the last poll or
     * reset even when the ready flag is clear. Values not listed, such as LICENSE_ACCESS_ALLOWED,
     * return normally; after a reset the stored LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE makes
     * this throw.
     */
    public void checkLicenseAccess() {

        switch (clientAccessLicense) {
            case LICENSE_ACCESS_DENIED_MANY_CLIENTS:
                throw new RuntimeException("Too many clients are connected to cloud. Access is blocked.");
            case LICENSE_ACCESS_NONADMIN_WITHOUT_ADMIN_PACKAGE:
                throw new RuntimeException("Admin license package needed for this Cloud user. Access is blocked.");
            case LICENSE_ACCESS_DENIED_INCOMPATIBLE_VERSION:
                throw new RuntimeException("Cloud server version is incompatible with SeeTest version. Access is blocked.");
            case LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE:
                throw new RuntimeException("Cannot check licence on cloud server. Access is blocked.");
        }
    }

    /**
     * Goes through getClientAccessLicense, so a clear flag on a ready cloud triggers a poll, which
     * may in turn show the force-logout dialog.
     */
    public boolean isLicenseAllowed() {
        return getClientAccessLicense() == CloudServerLicenseInfo.LICENSE_ACCESS_ALLOWED;
    }


    // While the cloud is not ready, the stored values are returned without polling.
    private boolean isCached(SyncKind feature) {
        return !isCloudReady() || readyFlags.get(feature).get();
    }

    private void setCached(SyncKind feature, boolean ready) {
        readyFlags.get(feature).set(ready);
    }


    /**
     * The message is queued on the Swing event thread, while reloading the stored configuration
     * and handing its string form to CloudServerController runs at once on the calling thread, so
     * the reload can finish before the dialog appears.
     */
    private void showForceLogoutDialog() {
        SwingUtilities.invokeLater(() -> Reporter.reportStep(Resources.getString("licenceCheck.Dialog.message9"),
                Resources.getString("licenceCheck.Dialog.title")));
        CloudServerConfigStore store = new CloudServerConfigStore();
        ServerConfig config = store.getConfiguration();
        CloudServerController.CONTROLLER.setServerConfiguration(config.toString());
    }

    /**
     * Each kind is reset under its own lock in turn, so a reader running meanwhile can see some
     * kinds reset and others still holding polled values.
     */
    private void resetAll() {
        this._log.info("Reset all cloud server data");
        resetServerAddress();
        resetUserInfo();
        resetLicenseExpiration();
        resetClientAccessLicense();
        resetConnectivityInfo();
        resetServerConfiguration();
        resetDevicesInfo();
    }

    /**
     * Every reset method follows this pattern: build the default outside the lock, swap it in
     * under the write lock, and clear the ready flag in finally so it is cleared even if the swap
     * fails. The default is returned so poll methods can hand it back after a failure. Here the
     * default is a device list built only from simCardServiceEnabled.
     */
    private DeviceListManager resetDevicesInfo() {
        DeviceListManager info = new DeviceListManager(simCardServiceEnabled);
        ReadWriteLock lock = locks.get(SyncKind.DEVICES);
        try {
            lock.writeLock().lock();
            devicesInfo = info;
        } catch (Exception ex) {
            this._log.error(
                    "could not resetCloudCacheDevicesInfo " + ex.getMessage());
        } finally {
            setCached(SyncKind.DEVICES, false);
            lock.writeLock().unlock();
        }
        return info;
    }

    /**
     * Default is a new empty map, so getCloudServerConfiguration does not return null after a
     * reset.
     */
    private Map<String, String> resetServerConfiguration() {
        Map<String, String> info = new HashMap<>();
        ReadWriteLock lock = locks.get(SyncKind.SERVER_CONFIGURATION);
        try {
            lock.writeLock().lock();
            serverConfiguration = info;
        } catch (Exception ex) {
            this._log.error(
                    "could not resetCloudServerConfiguration " + ex.getMessage());
        } finally {
            setCached(SyncKind.SERVER_CONFIGURATION, false);
            lock.writeLock().unlock();
        }
        return info;
    }

    /**
     * Default is CloudConnectionStatus.disconnected().
     */
    private CloudConnectionStatus resetConnectivityInfo() {
        CloudConnectionStatus info = CloudConnectionStatus.disconnected();
        ReadWriteLock lock = locks.get(SyncKind.CONNECTIVITY_INFO);
        try {
            lock.writeLock().lock();
            connectivityInfo = info;
        } catch (Exception ex) {
            this._log.error(
                    "could not resetCloudServerConnectivityInfo  " + ex.getMessage());
        } finally {
            setCached(SyncKind.CONNECTIVITY_INFO, false);
            lock.writeLock().unlock();
        }
        return info;
    }

    /**
     * Default is LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE, which makes isLicenseAllowed false
     * and checkLicenseAccess throw.
     */
    private CloudServerLicenseInfo resetClientAccessLicense() {
        CloudServerLicenseInfo info =
                CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
        ReadWriteLock lock = locks.get(SyncKind.CLIENT_ACCESS_LICENSE_INFO);
        try {
            lock.writeLock().lock();
            clientAccessLicense = info;
        } catch (Exception ex) {
            this._log.error(
                    "could not resetCloudServerClientAccess " + ex.getMessage());
        } finally {
            setCached(SyncKind.CLIENT_ACCESS_LICENSE_INFO, false);
            lock.writeLock().unlock();

        }
        return info;
    }

    /**
     * Uses the same CANNOT_CHECK default as the client access license.
     */
    private CloudServerLicenseInfo resetLicenseExpiration() {
        CloudServerLicenseInfo info =
                CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
        ReadWriteLock lock = locks.get(SyncKind.CLIENT_LICENSE_EXPIRATION);
        try {
            lock.writeLock().lock();
            licenseExpiration = info;
        } catch (Exception ex) {
            this._log.error(
                    "could not resetCloudServerLicenseExpiration "
                            + ex.getMessage());
        } finally {
            setCached(SyncKind.CLIENT_LICENSE_EXPIRATION, false);
            lock.writeLock().unlock();
        }
        return info;
    }

    /**
     * Default is null, so getUserInfo returns null after a reset or while the cloud is not ready.
     */
    private CloudServerUserInfo resetUserInfo() {
        CloudServerUserInfo info = null;
        ReadWriteLock lock = locks.get(SyncKind.USER_INFO);
        try {
            lock.writeLock().lock();
            userInfo = info;
        } catch (Exception ex) {
            this._log.error(
                    "could not resetCloudServerUserInfo " + ex.getMessage());
        } finally {
            setCached(SyncKind.USER_INFO, false);
            lock.writeLock().unlock();
        }
        return info;
    }

    /**
     * Default is null; a device list polled while the address is null is built with that null
     * address.
     */
    private String resetServerAddress() {
        String address = null;
        ReadWriteLock lock = locks.get(SyncKind.SERVER_ADDRESS);
        try {
            lock.writeLock().lock();
            serverAddress = address;
        } catch (Exception ex) {
            this._log.error(
                    "could not resetCloudServerUserInfo " + ex.getMessage());
        } finally {
            setCached(SyncKind.SERVER_ADDRESS, false);
            lock.writeLock().unlock();
        }
        return address;
    }

    /**
     * Only the flags change; stored values stay, and the next getter on a ready cloud polls to
     * replace them.
     */
    private void clearReadyFlags() {
        readyFlags.values().forEach(flag -> flag.set(false));
    }

    /**
     * Only stores the reference; cached values stay until refreshAll runs or a getter finds its
     * flag clear.
     */
    public void setCloudServer(CloudServerApi cloudServer) {
        this.cloudServer = cloudServer;
    }

    /**
     * Same as pollDevicesInfo(true); the fetch methods reach it through getFreshDevicesInfo.
     */
    public DeviceListManager pollDevices() {
        return pollDevicesInfo(true);
    }

    /**
     * The server call and the DeviceListManager construction run outside the lock, so readers are
     * blocked only for the swap. While the cloud is not ready an empty set is used and the flag is
     * still set, as in every poll method; once the cloud becomes ready, getters keep returning
     * that value until a refresh or reset clears the flag. getServerAddress may itself poll the
     * address here.
     */
    public DeviceListManager pollDevicesInfo(boolean fresh) {
        ReadWriteLock lock = locks.get(SyncKind.DEVICES);
        Set<CloudServerDeviceInfo> devices;
        DeviceListManager newDevicesInfo;
        try {
            devices = isCloudReady() ? cloudServer.getDevices() : new HashSet<>();

            newDevicesInfo =
                    new DeviceListManager(devices, getServerAddress(), fresh, simCardServiceEnabled);
        } catch (Exception ex) {
            this._log.error("could not pollCloudServerDevicesInfo " + ex.getMessage());
            return resetDevicesInfo();
        }
        try {
            lock.writeLock().lock();
            devicesInfo = newDevicesInfo;
            setCached(SyncKind.DEVICES, true);


        } catch (Exception ex) {
            this._log.error(ex.getMessage());
            return resetDevicesInfo();
        } finally {
            lock.writeLock().unlock();
        }

        return newDevicesInfo;
    }

    /**
     * Stores null while the cloud is not ready; a failed server call resets the kind and returns
     * null too.
     */
    public CloudServerUserInfo pollUserInfo() {
        ReadWriteLock lock = locks.get(SyncKind.USER_INFO);
        CloudServerUserInfo info;
        try {
            info = isCloudReady() ? cloudServer.getUserInfo() : null;
        } catch (Exception ex) {
            this._log.error("could not pollUserInfo" + ex.getMessage());
            return resetUserInfo();
        }
        try {
            lock.writeLock().lock();
            userInfo = info;

            setCached(SyncKind.USER_INFO, true);
        } catch (Exception ex) {
            this._log.error(ex.getMessage());
            return resetUserInfo();
        } finally {
            lock.writeLock().unlock();
        }

        return info;
    }

    /**
     * The address is null both while the cloud is not ready and after a failed server call.
     */
    public String pollServerAddress() {
        String address;
        ReadWriteLock lock = locks.get(SyncKind.SERVER_ADDRESS);
        try {
            address = isCloudReady() ? cloudServer.getServerAddress() : null;
        } catch (Exception ex) {
            this._log.error("could not pollCloudServerAddress " + ex.getMessage());
            return resetServerAddress();
        }
        try {
            lock.writeLock().lock();
            this.serverAddress = address;
            setCached(SyncKind.SERVER_ADDRESS, true);
        } catch (Exception ex) {
            this._log.error(ex.getMessage());
            return resetServerAddress();
        } finally {
            lock.writeLock().unlock();
        }
        return address;
    }

    /**
     * The map from the server is stored and returned as the same reference, so callers of
     * getCloudServerConfiguration share it; the lock covers only swapping the field.
     */
    public Map<String, String> pollServerConfiguration() {
        ReadWriteLock lock = locks.get(SyncKind.SERVER_CONFIGURATION);
        Map<String, String> configuration;
        try {
            configuration = isCloudReady() ? cloudServer.getCloudServerConfiguration() : new HashMap<>();
        } catch (Exception ex) {
            this._log.warn(
                    "could not pollCloudServerConfiguration " + ex.getMessage());
            return resetServerConfiguration();
        }
        try {
            lock.writeLock().lock();
            this.serverConfiguration = configuration;
            setCached(SyncKind.SERVER_CONFIGURATION, true);
        } catch (Exception ex) {
            this._log.error(ex.getMessage());
            return resetServerConfiguration();
        } finally {
            lock.writeLock().unlock();
        }

        return configuration;
    }

    /**
     * A failed server call is logged as a warning and yields the CANNOT_CHECK default through
     * resetLicenseExpiration.
     */
    public CloudServerLicenseInfo pollLicenseExpiration() {
        CloudServerLicenseInfo info;
        ReadWriteLock lock = locks.get(SyncKind.CLIENT_LICENSE_EXPIRATION);
        try {
            info = isCloudReady() ? cloudServer.getLicenseExpiration() : CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
        } catch (Exception ex) {
            this._log.warn(ex.getMessage());
            return resetLicenseExpiration();
        }
        try {
            lock.writeLock().lock();
            this.licenseExpiration = info;
            setCached(SyncKind.CLIENT_LICENSE_EXPIRATION, true);
        } catch (Exception ex) {
            this._log.error(
                    "could not pollCloudServerLicenseExpiration " + ex.getMessage());
            return resetLicenseExpiration();
        } finally {
            lock.writeLock().unlock();

        }

        return info;
    }

    /**
     * A FORCE_LOGOUT answer shows the dialog and reloads configuration before the value is stored;
     * if that step throws, the catch stores the CANNOT_CHECK default instead of FORCE_LOGOUT.
     */
    public CloudServerLicenseInfo pollClientAccessLicense() {
        CloudServerLicenseInfo info;
        ReadWriteLock lock = locks.get(SyncKind.CLIENT_ACCESS_LICENSE_INFO);
        try {
            info = isCloudReady() ? cloudServer.getLicenseAccess() : CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
            if (info == CloudServerLicenseInfo.LICENSE_ACCESS_FORCE_LOGOUT) {
                showForceLogoutDialog();
            }
        } catch (Exception ex) {
            this._log.warn(
                    "could not pollCloudServerClientAccess " + ex.getMessage());
            return resetClientAccessLicense();
        }
        try {
            lock.writeLock().lock();
            this.clientAccessLicense = info;
            setCached(SyncKind.CLIENT_ACCESS_LICENSE_INFO, true);
        } catch (Exception ex) {
            this._log.error(ex.getMessage());
            return resetClientAccessLicense();
        } finally {
            lock.writeLock().unlock();
        }
        return info;
    }

    /**
     * A not-ready cloud and a failing call both leave CloudConnectionStatus.disconnected() as the
     * stored value.
     */
    public CloudConnectionStatus pollConnectivityInfo() {
        CloudConnectionStatus info;
        ReadWriteLock lock = locks.get(SyncKind.CONNECTIVITY_INFO);
        try {

            info = isCloudReady() ? cloudServer.getConnectivityInfo() : CloudConnectionStatus.disconnected();

        } catch (Exception ex) {
            this._log.error(
                    "coul dnot pollCloudServerConnectivityInfo " + ex.getMessage());
            return resetConnectivityInfo();
        }
        try {
            lock.writeLock().lock();
            this.connectivityInfo = info;
            setCached(SyncKind.CONNECTIVITY_INFO, true);
        } catch (Exception ex) {
            this._log.error(ex.getMessage());
            return resetConnectivityInfo();
        } finally {
            lock.writeLock().unlock();
        }

        return info;
    }


    /**
     * Read path shared by the getters below: the flag is checked before taking the read lock, and
     * only the field read happens under it. Example: with the cloud not ready isCached is true and
     * the stored list, possibly the reset default, is returned without contacting the server; with
     * the cloud ready and the flag clear, fetchRemoteDevices logs the not-ready message and polls
     * with fresh set to true.
     */
    public List<DeviceRecord> getRemoteDevicesInfo() {
        ReadWriteLock lock =
                locks.get(SyncKind.DEVICES);
        if (isCached(SyncKind.DEVICES)) {
            try {
                lock.readLock().lock();
                return devicesInfo.getDevices();
            } finally {
                lock.readLock().unlock();
            }
        }
        return fetchRemoteDevices();
    }


    public Map<String, String> getCloudServerConfiguration() {
        ReadWriteLock lock =
                locks.get(SyncKind.SERVER_CONFIGURATION);
        if (isCached(SyncKind.SERVER_CONFIGURATION)) {

            try {
                lock.readLock().lock();
                return serverConfiguration;
            } finally {
                lock.readLock().unlock();
            }
        }
        return fetchServerConfiguration();

    }

    public CloudServerUserInfo getUserInfo() {
        ReadWriteLock lock =
                locks.get(SyncKind.USER_INFO);
        // Without braces the try block is the whole if body, so fetchUserInfo runs only when the
        // kind is not cached; getLicenseExpiration and getServerAddress use the same form.
        if (isCached(SyncKind.USER_INFO))
            try {
                lock.readLock().lock();
                return userInfo;
            } finally {
                lock.readLock().unlock();
            }
        return fetchUserInfo();
    }

    public CloudServerLicenseInfo getClientAccessLicense() {
        ReadWriteLock lock =
                locks.get(SyncKind.CLIENT_ACCESS_LICENSE_INFO);
        if (isCached(SyncKind.CLIENT_ACCESS_LICENSE_INFO)) {
            try {
                lock.readLock().lock();
                return clientAccessLicense;
            } finally {
                lock.readLock().unlock();
            }
        }
        return fetchClientAccessLicense();
    }

    public CloudServerLicenseInfo getLicenseExpiration() {
        ReadWriteLock lock =
                locks.get(SyncKind.CLIENT_LICENSE_EXPIRATION);
        if (isCached(SyncKind.CLIENT_LICENSE_EXPIRATION))
            try {
                lock.readLock().lock();
                return licenseExpiration;
            } finally {
                lock.readLock().unlock();
            }

        return fetchLicenseExpiration();
    }

    public String getServerAddress() {
        ReadWriteLock lock =
                locks.get(SyncKind.SERVER_ADDRESS);
        if (isCached(SyncKind.SERVER_ADDRESS))
            try {
                lock.readLock().lock();
                return serverAddress;
            } finally {
                lock.readLock().unlock();
            }
        return fetchServerAddress();
    }

    public CloudConnectionStatus getConnectivityInfo() {
        ReadWriteLock lock =
                locks.get(SyncKind.CONNECTIVITY_INFO);
        if (isCached(SyncKind.CONNECTIVITY_INFO)) {
            try {
                lock.readLock().lock();
                return connectivityInfo;
            } finally {
                lock.readLock().unlock();
            }
        }
        return fetchConnectivityInfo();
    }


    /**
     * Uses the same cached-or-poll choice as getRemoteDevicesInfo, then looks the id up in the
     * list's device infos.
     */
    public CloudServerDeviceInfo getDevice(String deviceId) {
        ReadWriteLock lock =
                locks.get(SyncKind.DEVICES);
        if (isCached(SyncKind.DEVICES)) {
            try {

                lock.readLock().lock();
                return devicesInfo.getDeviceInfos().get(deviceId);

            } finally {
                lock.readLock().unlock();
            }
        }

        return fetchDevice(deviceId);

    }

    /**
     * Unlike getDevice, this and the lookups below ignore the ready flag and never poll; they read
     * whichever device list is stored, which after a reset is the default from resetDevicesInfo.
     */
    public DeviceRecord findDevice(String deviceId) {
        ReadWriteLock lock =
                locks.get(SyncKind.DEVICES);
        try {
            lock.readLock().lock();
            return devicesInfo.findDeviceById(deviceId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Same lookup as findDevice, reduced to a non-null test.
     */
    public boolean hasDevice(String deviceId) {
        ReadWriteLock lock =
                locks.get(SyncKind.DEVICES);
        try {
            lock.readLock().lock();
            return devicesInfo.findDeviceById(deviceId) != null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public Set<String> getDeviceIds() {
        ReadWriteLock lock =
                locks.get(SyncKind.DEVICES);
        try {
            lock.readLock().lock();
            return devicesInfo.getAgentNames();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The SIM lookups delegate to the stored DeviceListManager under the DEVICES read lock; the
     * lock covers the call, not later use of the returned list.
     */
    public List<CloudServerSim> getSims(String deviceId) {
        ReadWriteLock lock =
                locks.get(SyncKind.DEVICES);
        try {
            lock.readLock().lock();
            return devicesInfo.findSims(deviceId);
        } finally {
            lock.readLock().unlock();
        }
    }

    public CloudServerSim getSimById(String simId) {
        ReadWriteLock lock =
                locks.get(SyncKind.DEVICES);
        try {
            lock.readLock().lock();
            return devicesInfo.findSim(simId);
        } finally {
            lock.readLock().unlock();
        }
    }


    public List<CloudServerSim> getSimsOfDevice(String deviceId) {
        ReadWriteLock lock =
                locks.get(SyncKind.DEVICES);
        try {
            lock.readLock().lock();
            return devicesInfo.findSimsFor(deviceId);

        } finally {
            lock.readLock().unlock();
        }

    }

    public CloudServerSim getSim(String deviceId, String simId) {
        ReadWriteLock lock =
                locks.get(SyncKind.DEVICES);
        try {
            lock.readLock().lock();
            return devicesInfo.findSimByPair(deviceId, simId);
        } finally {
            lock.readLock().unlock();
        }
    }


    /**
     * Each fetch method logs the not-ready message for its kind and then polls; getters call them
     * only when the kind is not cached.
     */
    private Map<String, String> fetchServerConfiguration() {
        _log.info(
                String.format(notReadyFormat, "Cloud server configuration"));
        return pollServerConfiguration();
    }

    private CloudServerUserInfo fetchUserInfo() {
        _log.info(
                String.format(notReadyFormat, "Cloud server user info"));
        return pollUserInfo();
    }

    private CloudServerLicenseInfo fetchClientAccessLicense() {
        _log.info(
                String.format(notReadyFormat, "Cloud server licensee access"));
        return pollClientAccessLicense();
    }

    private CloudServerLicenseInfo fetchLicenseExpiration() {
        _log.info(
                String.format(notReadyFormat, "Cloud server licensee expiration"));
        return pollLicenseExpiration();
    }

    private String fetchServerAddress() {
        _log.info(
                String.format(notReadyFormat, "Cloud server address"));
        return pollServerAddress();
    }

    private CloudConnectionStatus fetchConnectivityInfo() {
        _log.info(
                String.format(notReadyFormat, "Cloud server connectivity info"));
        return pollConnectivityInfo();
    }

    /**
     * Polls the server with fresh set to true rather than reading the stored list.
     */
    private DeviceListManager getFreshDevicesInfo() {
        return pollDevices();
    }

    /**
     * Polls the whole device list to answer a single id.
     */
    private CloudServerDeviceInfo fetchDevice(String deviceId) {
        _log.info(
                String.format(notReadyFormat, "Cloud server device info"));
        return getFreshDevicesInfo().getDeviceInfos().get(deviceId);
    }

    private List<DeviceRecord> fetchRemoteDevices() {
        _log.info(String.format(notReadyFormat, "Cloud server remote devices info"));
        return getFreshDevicesInfo().getDevices();
    }

    /**
     * Reads devicesInfo without the lock, readiness check or poll, counting online devices in
     * whichever list is stored at that moment.
     */
    public int getDeviceCount() {
        return devicesInfo.getOnlineCount();
    }

    private boolean isSimCardServiceEnabled() {
        return AppConfiguration.getInstance()
                .getBoolean(ProjectProperty.SIM_CARD_SERVICE_COMPONENT_ENABLE);
    }

    /**
     * Called at the end of refreshAll; it acts on the device list stored at call time.
     */
    public void startDeviceMonitor() {
        if (simCardServiceEnabled && devicesInfo != null) {
            devicesInfo.startSims();
        }
    }

    private void stopDeviceMonitor() {
        if (simCardServiceEnabled && devicesInfo != null) {
            devicesInfo.stopSims();
        }
    }

    /**
     * Device add and remove events are ignored; the device list changes only through
     * pollDevicesInfo and resetDevicesInfo.
     */
    @Override
    public void onDeviceAdded(DeviceInfo deviceInfo) {


    }

    @Override
    public void onDeviceRemoved(DeviceInfo deviceInfo) {

    }

    /**
     * Runs refreshAll on the thread that delivers this CloudServerManager event; the arguments are
     * not used.
     */
    @Override
    public void addListener(String cloudServer, CloudEvent cloudEvent) {
        refreshAll();
    }

    /**
     * Restores every default and clears all flags; the arguments are not used.
     */
    @Override
    public void removeListener(String cloudServer, CloudEvent cloudEvent) {
        resetAll();
    }
}
