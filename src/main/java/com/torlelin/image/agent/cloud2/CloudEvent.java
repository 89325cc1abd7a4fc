/*
 * Connects to a remote cloud server for one login (host, port, user, password, project), runs
 * remote device, app, license and SIM operations through a facade, and decides locally whether a
 * device is reserved or owned by this user on this machine. The constructor builds the facade
 * through applyCredentials, marks the object connected, pushes the server's default reservation
 * hours into CloudSettings, and resolves the local hostname and address that host matching needs.
 * Most remote methods share one pattern: call checkNotBlocked, delegate to cloudFacade, and on
 * BadCredentialsException or LockedException call CloudServerManager.blockAccess and rethrow.
 * connect is the round trip that reports a status and can lift that block. serverVersion is
 * static, so the last version any instance read is what releaseDevice and getServerVersion see.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.cloudagent.api.GlobalTrustConf;
import com.torlelin.cloudserver.api.AudioLineInfo;
import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.cloudserver.api.CloudServerClientFactory;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerFacade;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.cloudserver.api.CloudServerProjectInfo;
import com.torlelin.cloudserver.api.CloudServerReservationInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.cloudserver.api.NVStats;
import com.torlelin.cloudserver.api.RestrictedAppInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.device.block.ActivityBlock;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.instrumentation.android.CustomKeyStoreInfo;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.DeviceRecord;
import com.torlelin.image.agent.cloudcache.CloudServerCache;
import com.torlelin.imagestudio.ServerConfig;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.ServiceFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.remoting.RemoteInvocationFailureException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;

import sun.security.validator.ValidatorException;

public class CloudEvent {
    /**
     * Set once a connection or application error has been logged at error level, so repeats go to
     * warn or are skipped; connect clears it after a round trip that reaches the account-status
     * checks without an exception, and logApplicationsError reads it without setting it.
     */
    private boolean connectionErrorLogged;

    /**
     * Stays null when host or port is null, as in the getInstance object, or when the first build
     * in applyCredentials threw. connect checks for null, but the other remote methods call it
     * directly, so they need a built facade.
     */
    private CloudServerFacade cloudFacade;
    /**
     * Static and shared by all instances; connect writes it right after getVersion succeeds, and
     * later failures in that call do not reset it.
     */
    private static String serverVersion;
    /**
     * Computed once during class initialization; it is false when the property cannot be read.
     */
    public static final boolean workOnlyLocally = readWorkOnlyLocally();

    private String serverHost;
    private String serverPort;
    private String username;
    /**
     * May hold either an encrypted or a plain password; applyCredentials tries to decrypt it and
     * falls back to the raw value, while the CloudServerClient helpers below receive it unchanged.
     */
    private String encryptedPassword;

    /**
     * Comes from ServerConfig.isSecure; when true the host is registered with GlobalTrustConf in
     * the constructor and is also passed to the factory and to every CloudServerClient helper.
     */
    private boolean trustHost;
    /**
     * Null, "0", empty or a concrete project id; isProjectMatching gives each of these cases its
     * own meaning.
     */
    private String loginProjectId;
    /**
     * Filled on the first getAccessKey call and reused afterwards.
     */
    private String accessKey;
    /**
     * True right after construction, then overwritten by each connect and ping; getApplications
     * and getAllApplications log failures only while it is true.
     */
    private boolean connected;

    /**
     * Both local names are used by isOwnerHostMe, so a reservation made under either the hostname
     * or the IP address counts as this machine's.
     */
    private String localHostname;
    private String localHostAddress;
    private static final Logger _log = Logger.getLogger(CloudEvent.class);

    /**
     * Created lazily by getInstance with every setting null; fromSettings returns it in local-only
     * mode.
     */
    private static CloudEvent instance = null;

    /**
     * Order matters: the trusted host is registered before the facade is built, and connected is
     * set to true even if applyCredentials swallowed a failure. applyDefaultReservationTime
     * already makes a remote call through the new facade. resolveLocalHostNames runs last, and its
     * IllegalStateException aborts construction.
     */
    private CloudEvent(String serverHost, String serverPort, String username, String encryptedPassword, boolean trustHost, String loginProjectId) {
        this.connectionErrorLogged = false;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.username = username;
        this.encryptedPassword = encryptedPassword;
        this.trustHost = trustHost;
        this.loginProjectId = loginProjectId;
        if (trustHost) {
            _log.debug("Adding trusted host: " + serverHost);
            GlobalTrustConf.instance().addTrustedHost(serverHost);
        }
        applyCredentials(true);
        this.connected = true;
        applyDefaultReservationTime();
        resolveLocalHostNames();
    }

    /**
     * Looks up the local host separately for the name and for the address, and turns either
     * UnknownHostException into an IllegalStateException.
     */
    private void resolveLocalHostNames() {
        try {
            this.localHostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Could not retrieve hostname for local machine");
        }

        try {
            this.localHostAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Could not retrieve ip address for local machine");
        }
    }

    /**
     * In local-only mode the settings are ignored and the shared null-settings instance is
     * returned; otherwise every call builds a new instance, with the port turned into a string
     * that applyCredentials parses back.
     */
    public static CloudEvent fromSettings(ServerConfig settings) {
        if (workOnlyLocally) {
            return getInstance();
        } else {
            return new CloudEvent(settings.getHost(), String.valueOf(settings.getPort()), settings.getUserName(), settings.getPassword(), settings.isSecure(), settings.getLoginProjectId());
        }
    }

    /**
     * Creates the shared object once, with no host, port or user, so its applyCredentials builds
     * no facade.
     */
    public static CloudEvent getInstance() {
        if (instance == null) {
            instance = new CloudEvent(null, null, null, null, false, null);
        }
        return instance;
    }

    /**
     * Does nothing unless both host and port are set. Any Throwable, including a
     * NumberFormatException for a non-numeric port, is logged at warn level. Because each
     * assignment happens only after its call returns, a failure in createFacade leaves the earlier
     * facade (null on the first call). A failure in ServiceFactory leaves the unwrapped facade in
     * place.
     */
    public void applyCredentials(boolean overwrite) {
        try {
            if (serverHost != null && serverPort != null) {
                String password = null;
                try {
                    // Any exception from decryption is taken to mean the stored value is a plain
                    // password.
                    password = EncryptUtils.decrypt(encryptedPassword, "ENCRYPTION_KEY_PLACEHOLDER");
                } catch (Exception e) {
                    // not encrypted, use as is
                    password = encryptedPassword;
                }
                cloudFacade = createFacade(Integer.parseInt(serverPort), password);
                // The facade the callers use is the one returned by ServiceFactory.newInstance
                // around the client from the factory, not the raw client.
                cloudFacade = ServiceFactory.newInstance(cloudFacade);
            }
        } catch (Throwable t) {
            _log.warn(t.getMessage(), t);
        }
    }

    private CloudServerFacade createFacade(Integer port, String password) {
        return CloudServerClientFactory.create(serverHost, port, 10000, 600000, trustHost, username, password, loginProjectId);
    }

    /**
     * The manager's tokens are cleared when there is no user info or when reading the tokens
     * throws a RuntimeException, so stale tokens from an earlier user are never left behind.
     */
    private void copyTokens(CloudServerUserInfo userInfo, CloudServerManager server) {
        if (userInfo == null) {
            server.setTokens(null);
        } else {
            try {
                server.setTokens(userInfo.getTokens());
            } catch (RuntimeException ignore) {
                server.setTokens(null);
            }
        }
    }

    /**
     * Runs inside the constructor; any failure, including a blocked-access InternalException or a
     * null facade, is logged at warn level so construction goes on with the existing default.
     */
    private void applyDefaultReservationTime() {
        try {
            CloudSettings.setDefaultReservationHours(getDefaultReservationTimeInHours());
        } catch (Throwable e) {
            _log.warn("Can't change default reservation time: " + e.getMessage());
        }
    }

    /**
     * Fetches the full device list from the server on every call and keeps only the devices that
     * isReservedForMe accepts.
     */
    public Set<CloudServerDeviceInfo> getReservedDevices() {
        return getDevices().stream().filter(this::isReservedForMe).collect(Collectors.toSet());
    }

    /**
     * Answers from the local cache and never touches the reservation host.
     */
    public boolean isDeviceReserved(String deviceId) {
        return checkDeviceReservation(deviceId, false, true);
    }

    /**
     * checkDevice true answers from CloudServerCache, where a device missing from the cache counts
     * as not reserved; false goes to checkReservation, which asks the server. applyHost claims a
     * host-less reservation for this machine once the reservation is confirmed.
     */
    public boolean checkDeviceReservation(String deviceId, boolean applyHost, boolean checkDevice) {
        if (!checkDevice) {
            return checkReservation(deviceId, applyHost);
        } else {
            CloudServerDeviceInfo deviceInfo = CloudServerCache.CACHE.getDevice(deviceId);
            if (deviceInfo != null && isReservedForMe(deviceInfo)) {
                if (applyHost) {
                    setReservationHost(deviceId, deviceInfo);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * deviceId must not be null, since it is the receiver of equals. Example: for "abc", a device
     * "abc" owned by this user with host NO_HOST and no owner project matches, so with applyHost
     * the local hostname is sent and true is returned.
     */
    public boolean checkReservation(String deviceId, boolean applyHost) {
        Optional<CloudServerDeviceInfo> device = getDevices().stream()
                .filter(d -> deviceId.equals(d.getDeviceId()))
                .filter(this::isReservedForMe).findFirst();
        if (device.isPresent()) {
            if (applyHost) {
                setReservationHost(deviceId, device.get());
            }
            return true;
        }
        return false;
    }

    /**
     * Only a reservation whose owner host is the NO_HOST marker is moved to this machine. Failures
     * are ignored, so the calling check still returns true, and this call skips checkNotBlocked.
     */
    private void setReservationHost(String deviceId, CloudServerDeviceInfo device) {
        if (NO_HOST.equals(device.getOwnerHost()))
            try {
                cloudFacade.setCurrentReservationHost(deviceId, localHostname);
            } catch (Throwable t) {
                // ignored
            }
    }

    /**
     * True for any non-empty owner, whoever it is; a device missing from the cache counts as not
     * owned.
     */
    public boolean isDeviceOwned(String deviceId) {
        CloudServerDeviceInfo device = CloudServerCache.CACHE.getDevice(deviceId);
        if (device != null && hasOwner(device)) {
            return true;
        }
        return false;
    }

    /**
     * Like isDeviceOwned, but the owner must be this user within a matching project; the owner
     * host is not checked.
     */
    public boolean isDeviceOwnedByUser(String deviceId) {
        CloudServerDeviceInfo device = CloudServerCache.CACHE.getDevice(deviceId);
        if (device != null && isOwnedByMe(device)) {
            return true;
        }
        return false;
    }

    /**
     * All three checks must pass. Example: owner "alice" equals username "alice", owner host
     * NO_HOST, and an owner project equal to loginProjectId, so the device is reserved for this
     * session.
     */
    public boolean isReservedForMe(CloudServerDeviceInfo di) {
        if (isOwnerMe(di) && isOwnerHostMe(di) && isProjectMatching(di)) {
            return true;
        }
        return false;
    }

    /**
     * Needs a non-null username, since it is the receiver of equals; connect replaces it with the
     * name the server reports.
     */
    private boolean isOwnerMe(CloudServerDeviceInfo di) {
        return this.username.equals(di.getOwnerUsername());
    }

    /**
     * Owner-host marker for a reservation not tied to a machine; isOwnerHostMe accepts it from any
     * machine, and setReservationHost replaces it with the local hostname.
     */
    private static final String NO_HOST = "NO_HOST";

    private boolean isOwnerHostMe(CloudServerDeviceInfo di) {
        // A null owner host matches only if one of the three list entries is itself null.
        return Arrays.asList(NO_HOST, this.localHostname, this.localHostAddress).contains(di.getOwnerHost());
    }

    /**
     * A null or empty owner username means no owner.
     */
    public boolean hasOwner(CloudServerDeviceInfo di) {
        return (di.getOwnerUsername() == null || di.getOwnerUsername().isEmpty()) ? false : true;
    }

    /**
     * Same as isReservedForMe without the host check, so a reservation this user holds from
     * another machine still counts.
     */
    public boolean isOwnedByMe(CloudServerDeviceInfo di) {
        if (isOwnerMe(di) && isProjectMatching(di)) {
            return true;
        }
        return false;
    }

    /**
     * Example: owner project 42 with login "42" or "" gives true, with "7", "0" or null gives
     * false. A device with no owner project matches whatever the login project is.
     */
    private boolean isProjectMatching(CloudServerDeviceInfo di) {
        String ownerProjectId = getOwnerProjectIdString(di);
        if (ownerProjectId == null) {
            return true;
        } else if (loginProjectId == null || loginProjectId.equals("0")) {
            return false;
        } else if (loginProjectId.isEmpty() || loginProjectId.equals(ownerProjectId)) {
            return true;
        }
        return false;
    }

    /**
     * Any exception while reading the owner project is treated the same as having no owner
     * project, which isProjectMatching accepts.
     */
    private String getOwnerProjectIdString(CloudServerDeviceInfo di) {
        Long ownerProjectId = null;
        try {
            ownerProjectId = di.getOwnerProjectId();
        } catch (Exception e) {
            // ignored
        }
        if (ownerProjectId == null) {
            return null;
        }
        return String.valueOf(ownerProjectId);
    }

    /**
     * Runs one connection round trip and maps every outcome to a CloudConnectionStatus. Only a
     * locked account, a missing admin package or a 401 in the cause's message calls blockAccess.
     * After that, later guarded calls throw until a successful round trip clears the flag. Security
     * failures and general failures leave access open, so a later retry can still succeed.
     */
    public CloudConnectionStatus connect(boolean ignoreBlockedStatus) {
        // These locals shadow the static serverVersion and the connected field; the static value
        // is written at the point below where getVersion has succeeded, and the field is written
        // after the whole try.
        String serverVersion = null;
        boolean connected = false;
        Collection<CloudServerProjectInfo> projects = null;
        CloudServerProjectInfo selectedProject = null;
        CloudServerUserInfo userInfo = null;
        ConnectionError connectionError = null;
        // With no facade the whole round trip is skipped and the result is DISCONNECTED with no
        // error.
        if (cloudFacade != null) {
            try {
                // Passing true lets a caller retry after a block; only a successful round trip
                // below lifts it.
                if (!ignoreBlockedStatus) {
                    checkNotBlocked();
                }
                serverVersion = cloudFacade.getVersion();
                // Outside the 0.0–9.4 range the facade is rebuilt before the remaining calls,
                // while the version string read through the old facade is still kept.
                if (!VersionCompatibility.isWithinRange(serverVersion, "0.0", "9.4")) {
                    applyCredentials(true);
                }
                CloudEvent.serverVersion = serverVersion;

                try {
                    userInfo = cloudFacade.getCurrentUser();
                    // The server's name for the user replaces the configured one, and every later
                    // ownership check compares against it.
                    this.username = userInfo.getUsername();
                } catch (Exception e) {
                    _log.error("Could not get current user info from cloud");
                    throw e;
                }
                // Account statuses are checked in this order and the first match wins. These cases
                // only set an error without throwing, so connected stays false and access is not
                // blocked. A null project count skips the zero-project case.
                if ("Expired".equals(userInfo.getAccountStatus())) {
                    connectionError = ConnectionError.ACCOUNT_EXPIRED;
                } else if ("New".equals(userInfo.getAccountStatus())) {
                    connectionError = ConnectionError.ACCOUNT_TEMPORARY;
                } else if ("NonAdminUnlicensed".equals(userInfo.getAccountStatus())) {
                    connectionError = ConnectionError.ACCOUNT_NEEDS_ADMIN_PACKAGE;
                } else if (userInfo.getNumberOfProjects() != null && userInfo.getNumberOfProjects() == 0) {
                    connectionError = ConnectionError.NOT_ASSIGNED_TO_PROJECT;
                } else {
                    connected = true;
                    // The only place that lifts a block, and only after every account check has
                    // passed.
                    if (CloudServerManager.accessBlocked) {
                        CloudServerManager.getInstance().unblockAccess();
                    }
                    // The field still holds the previous state here, so this line is logged only
                    // on a change from disconnected to connected.
                    if (!this.connected) {
                        _log.info("Cloud server at " + getServerHost() + " is connected, version: " + serverVersion);
                    }
                }
                connectionErrorLogged = false;
            } catch (LockedException e) {
                connectionError = ConnectionError.ACCOUNT_LOCKED;
                if (!connectionErrorLogged) {
                    _log.error("Cannot connect to cloud server " + e.getMessage());
                    connectionErrorLogged = true;
                } else {
                    _log.warn("Cannot connect to cloud server: " + e.getMessage());
                }
                serverVersion = null;
                CloudServerManager.getInstance().blockAccess();
            } catch (Exception e) {
                // The admin-package text in the message is checked before the 401 in the cause, so
                // a message holding both is reported as ACCOUNT_NEEDS_ADMIN_PACKAGE.
                if (e.getMessage() != null && e.getMessage().contains("admin license package")) {
                    connectionError = ConnectionError.ACCOUNT_NEEDS_ADMIN_PACKAGE;
                    CloudServerManager.getInstance().blockAccess();
                } else if (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("status code = 401")) {
                    connectionError = ConnectionError.BAD_CREDENTIALS;
                    CloudServerManager.getInstance().blockAccess();
                } else if (e.getCause() != null && e.getCause().getCause() instanceof GeneralSecurityException) {
                    connectionError = ConnectionError.SECURITY_EXCEPTION;
                    if (e.getCause().getCause() instanceof ValidatorException) {
                        _log.error("unable to find valid certification path to requested target", e);
                        connectionErrorLogged = true;
                    }
                } else {
                    connectionError = ConnectionError.GENERAL_FAILURE;
                }
                if (!connectionErrorLogged) {
                    _log.error("Cannot connect to cloud server " + e.getMessage());
                    connectionErrorLogged = true;
                }
                // The status then carries no version, but the static value from getVersion, if it
                // was read, is kept.
                serverVersion = null;
            }
        }
        this.connected = connected;
        ConnectionState cs;
        if (connected) {
            try {
                // One project or fewer, or a project fixed at login, gives CONNECTED; otherwise
                // the user has to choose, and the project used at the last login is preselected
                // when it is found.
                if (userInfo == null || userInfo.getNumberOfProjects() <= 1 || userInfo.getLoginProjectId() != null) {
                    projects = cloudFacade.getCurrentUserProjects();
                    cs = ConnectionState.CONNECTED;
                } else {
                    cs = ConnectionState.NEED_TO_SELECT_PROJECT;
                    projects = cloudFacade.getCurrentUserProjects();
                    String lastLoginProjectId = null;
                    try {
                        // With no last-login project, or if reading it throws, nothing is
                        // preselected and selectedProject stays null.
                        lastLoginProjectId = userInfo.getLastLoginProjectId().toString();
                    } catch (Exception e) {
                        // ignored
                    }
                    // preselect the project the user logged into last time
                    for (CloudServerProjectInfo p : projects) {
                        // Each project's id is compared with the string form of the last-login id
                        // through its own equals.
                        if (p.getId().equals(lastLoginProjectId)) {
                            selectedProject = p;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while listing projects still reports CONNECTED, and projects may
                // then be null.
                _log.warn("Probably connecting to older cloud version: " + e.getMessage());
                cs = ConnectionState.CONNECTED;
            }
        } else {
            cs = ConnectionState.DISCONNECTED;
        }
        return new CloudConnectionStatus(cs, connectionError, serverVersion, projects, selectedProject);
    }

    /**
     * Any exception, including a missing facade, gives false; the finally block stores the outcome
     * in the field either way.
     */
    public boolean ping() {
        boolean connected = false;
        try {
            connected = cloudFacade.getVersion() != null;
        } catch (Exception e) {
            _log.error("Cannot connect to cloud server " + e.getMessage());
        } finally {
            this.connected = connected;
        }
        return connected;
    }

    /**
     * Returns whatever the manager holds under its first server name.
     */
    public static CloudEvent getForCurrentUser() {
        CloudServerManager server = CloudServerManager.getInstance();
        String serverName = server.getFirstServerName();
        return server.getServer(serverName);
    }

    /**
     * Runs during class initialization before _log, which is declared further down, has been
     * assigned, so a logger is fetched directly. Catching Throwable keeps class initialization
     * from failing.
     */
    private static boolean readWorkOnlyLocally() {
        try {
            return AppConfiguration.getInstance().getBoolean(ProjectProperty.WORK_ONLY_LOCALLY);
        } catch (Throwable ignore) {
            Logger.getLogger(CloudEvent.class).error("Could not read app-property " + ProjectProperty.WORK_ONLY_LOCALLY.toString());
            return false;
        }
    }

    /**
     * Because it is thrown without a throws clause, InternalException is unchecked, so methods
     * that catch Exception after this call turn a block into their fallback result instead of an
     * exception.
     */
    private void checkNotBlocked() {
        if (CloudServerManager.accessBlocked)
            throw new InternalException(
                    null, "Access to Cloud Server was blocked", InternalException.USER_INPUT_ERROR);
    }

    public void close() {
        if (cloudFacade != null) {
            CloudServerClientFactory.closeClient(cloudFacade);
        }
    }

    /**
     * The device record is updated with this user, this host and the current time before the
     * remote call. A non-credential failure, including a block, restores owner and host and clears
     * start and end. A credential failure blocks access and leaves the updated values in place.
     * The caller sets start and end beforehand.
     */
    public void reserveDevice(CloudServerDeviceInfo di) {
        String originalUsername = di.getOwnerUsername();
        String originalHost = di.getOwnerHost();
        di.setOwnerUsername(getUsername());
        di.setOwnerHost(this.localHostname);
        di.setCurrentTimeInMillis(new DateTime().getMillis());
        try {
            checkNotBlocked();
            cloudFacade.reserveDevice(
                    di.getDeviceId(),
                    di.getOwnerUsername(),
                    di.getOwnerHost(),
                    di.getOwnershipStart(),
                    di.getOwnershipEnd(),
                    System.currentTimeMillis());
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        } catch (Exception e) {
            di.setOwnerUsername(originalUsername);
            di.setOwnerHost(originalHost);
            di.setOwnershipStart(null);
            di.setOwnershipEnd(null);
            throw e;
        }
    }

    public void releaseDevice(CloudServerDeviceInfo di, boolean withAppsRemoval) {
        try {
            checkNotBlocked();
            // A known version from 0.0 to 8.6 uses the overload without withAppsRemoval, so the
            // flag is dropped; with no known version the newer overload is used. Example: "8.5"
            // uses the old call, "9.0" the new one.
            boolean isOlderAPI = serverVersion != null && VersionCompatibility.isWithinRange(serverVersion, "0.0", "8.6");
            if (isOlderAPI) {
                cloudFacade.releaseDevice(
                        di.getDeviceId(), di.getOwnerUsername(), di.getOwnerHost(), System.currentTimeMillis());
            } else {
                cloudFacade.releaseDevice(
                        di.getDeviceId(), di.getOwnerUsername(), di.getOwnerHost(), System.currentTimeMillis(), withAppsRemoval);
            }
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        } catch (Exception e) {
            // Failures other than credential errors are printed and rethrown, so the caller knows
            // that the release did not happen.
            e.printStackTrace();
            throw e;
        }
    }

    public void uninstallCloudApplication(String deviceId, String packageName, boolean noResign) {
        try {
            checkNotBlocked();
            cloudFacade.uninstallCloudApplication(deviceId, packageName, noResign);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public String getBundleId(String appName, String appPath) {
        try {
            checkNotBlocked();
            return cloudFacade.getBundleIdForApplication(appName, appPath);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    /**
     * Non-credential failures, a block included, become sentinel results: a NoSuchMethodException
     * cause means an incompatible server version, and anything else means the license could not be
     * checked.
     */
    public CloudServerLicenseInfo getLicenseExpiration() {
        CloudServerLicenseInfo result;
        try {
            checkNotBlocked();
            result = cloudFacade.checkLicenseExpiration();
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        } catch (Exception e) {
            if (e.getCause() != null && e.getCause() instanceof java.lang.NoSuchMethodException) {
                _log.error("Cannot check license on cloud server, cloud server version is incompatible");
                result = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_INCOMPATIBLE_VERSION;
            } else {
                _log.error("Cannot check license on cloud server");
                result = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
            }
        }
        return result;
    }

    /**
     * Works like getLicenseExpiration with the given properties, but also logs the stack trace.
     */
    public CloudServerLicenseInfo checkLicense(Map<String, String> licenseProperties) {
        CloudServerLicenseInfo result;
        try {
            checkNotBlocked();
            result = cloudFacade.checkLicense(licenseProperties);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        } catch (Exception e) {
            if (e.getCause() != null && e.getCause() instanceof java.lang.NoSuchMethodException) {
                _log.error("Cannot check license on cloud server, cloud server version is incompatible", e);
                result = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_INCOMPATIBLE_VERSION;
            } else {
                _log.error("Cannot check license on cloud server", e);
                result = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
            }
        }
        return result;
    }

    /**
     * Any non-credential failure, a block included, is taken as support and returns true.
     */
    public boolean isClientVersionSupported(String version) {
        boolean result;
        try {
            checkNotBlocked();
            result = cloudFacade.isClientVersionSupported(version);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        } catch (Exception e) {
            _log.info("Couldn't verify cloud's support, assuming a version under 8.7");
            result = true;
        }
        return result;
    }

    /**
     * Starts with an empty list so that any non-credential failure, a block included, returns
     * empty instead of throwing.
     */
    public Collection<CloudServerApplicationInfo> getApplications() {
        Collection<CloudServerApplicationInfo> result = new LinkedList<>();
        try {
            checkNotBlocked();
            result = cloudFacade.getApplications();
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        } catch (Exception e) {
            if (isConnected()) {
                logApplicationsError(e);
            }
        }
        return result;
    }

    /**
     * A RemoteInvocationFailureException falls back to getApplications, which has its own checks
     * and fallback.
     */
    public Collection<CloudServerApplicationInfo> getAllApplications() {
        Collection<CloudServerApplicationInfo> result = new LinkedList<>();
        try {
            checkNotBlocked();
            result = cloudFacade.getAllApplications();
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        } catch (RemoteInvocationFailureException e) {
            result = getApplications();
        } catch (Exception e) {
            if (isConnected()) {
                logApplicationsError(e);
            }
        }
        return result;
    }

    private void logApplicationsError(Exception e) {
        if (!connectionErrorLogged) {
            _log.error("Cannot get cloud applications");
        } else {
            _log.warn("Cannot get cloud applications: " + e.getMessage());
        }
    }

    /**
     * A custom key store is accepted only when noResign is true; it is uploaded first through
     * getLoginToken, and the returned token goes with the install.
     */
    public void installCloudApplication(String deviceId, String appPath, boolean noResign, boolean reinstall,
                                        CustomKeyStoreInfo keyStoreInfo) {
        if (keyStoreInfo != null && !noResign) {
            throw new RuntimeException("Custom Key Store can be used only when instrumenting");
        }
        try {
            checkNotBlocked();
            String loginToken;
            if (keyStoreInfo != null) {
                loginToken = getLoginToken(keyStoreInfo.getKeystorePath(), keyStoreInfo.getKeystorePassword(),
                        keyStoreInfo.getCertAlias(), keyStoreInfo.getCertPassword());
                cloudFacade.installCloudApplication(deviceId, appPath, noResign, reinstall, loginToken);
            } else {
                cloudFacade.installCloudApplication(deviceId, appPath, noResign, reinstall);
            }
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    /**
     * Reads the server version again on every call. Up to 10.3, only app and device are sent, so
     * reinstall, noResign and any key store are dropped (reinstall with a warning). Version 10.4
     * adds reinstall only. Later versions get the full call. Example: "10.2" with reinstall true
     * logs the warning and installs without keeping data.
     */
    public void installCloudApplicationByID(long cloudAppId, String deviceID, boolean noResign, boolean reinstall,
                                            CustomKeyStoreInfo keyStoreInfo) {
        if (keyStoreInfo != null && !noResign) {
            throw new RuntimeException("Custom Key Store can be used only when instrumenting");
        }
        try {
            checkNotBlocked();
            String serverVersion = cloudFacade.getVersion();
            if (VersionCompatibility.isWithinRange(serverVersion, "0.0", "10.3")) {
                if (reinstall) {
                    _log.warn("Using older cloud server - keepData parameter will be ignored - false will be used instead. Cloud server version:" + serverVersion);
                }
                cloudFacade.installCloudApplicationByID(cloudAppId, deviceID);
            } else if (VersionCompatibility.isWithinRange(serverVersion, "10.4", "10.4")) {
                cloudFacade.installCloudApplicationByID(cloudAppId, deviceID, reinstall);
            } else {
                if (keyStoreInfo != null) {
                    String loginToken = getLoginToken(keyStoreInfo.getKeystorePath(), keyStoreInfo.getKeystorePassword(),
                            keyStoreInfo.getCertAlias(), keyStoreInfo.getCertPassword());
                    cloudFacade.installCloudApplicationByID(cloudAppId, deviceID, noResign, reinstall, loginToken);
                } else {
                    cloudFacade.installCloudApplicationByID(cloudAppId, deviceID, noResign, reinstall);
                }
            }
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    /**
     * Passes the current time with the request; getReservedDevices and checkReservation both rely
     * on this list.
     */
    public Collection<CloudServerDeviceInfo> getDevices() {
        try {
            checkNotBlocked();
            return cloudFacade.getDevices(System.currentTimeMillis());
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public void updateDeviceInfo(CloudServerDeviceInfo di) {
        try {
            checkNotBlocked();
            cloudFacade.updateDeviceInfo(di);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public Collection<CloudServerReservationInfo> getDeviceReservations(DeviceRecord drec) {
        try {
            checkNotBlocked();
            return cloudFacade.getDeviceReservations(drec.getDeviceId(), System.currentTimeMillis());
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public void deleteReservation(DeviceRecord drec, DateTime start,
                                  DateTime end) {
        try {
            checkNotBlocked();
            cloudFacade.deleteReservation(drec.getDeviceId(), start, end, System.currentTimeMillis());
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public byte[] getSigningDataFor(String ideId) {
        try {
            checkNotBlocked();
            return cloudFacade.getSigningDataFor(ideId);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    /**
     * Skips checkNotBlocked. The finally block copies the tokens even when the call throws, so any
     * failure clears the manager's tokens, while only credential failures block access.
     */
    public CloudServerUserInfo getCurrentUser() {
        CloudServerUserInfo result = null;
        CloudServerManager server = CloudServerManager.getInstance();
        try {
            result = cloudFacade.getCurrentUser();
        } catch (BadCredentialsException | LockedException e) {
            _log.error("Could not get current user info from cloud");
            server.blockAccess();
            throw e;
        } finally {
            copyTokens(result, server);
        }
        return result;
    }

    /**
     * Also called from the constructor through applyDefaultReservationTime.
     */
    public int getDefaultReservationTimeInHours() {
        try {
            checkNotBlocked();
            return cloudFacade.getDefualtReservationTimeInHours();
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public Map<String, String> getCloudServerConfiguration() {
        try {
            checkNotBlocked();
            return cloudFacade.getCloudServerConfiguration();
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public void cancelProfileApply(String deviceId, String profileId) {
        try {
            checkNotBlocked();
            cloudFacade.cancelProfileApply(deviceId, profileId);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public void applyProfile(String deviceId, String profileId, String profileName, String ownerUsername) {
        try {
            checkNotBlocked();
            cloudFacade.applyProfile(deviceId, profileId, profileName, ownerUsername);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public Collection<CloudServerNVProfile> getNVProfiles() {
        try {
            checkNotBlocked();
            return cloudFacade.getNVProfiles();
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public String extractRemoteLangfiles(AppPackage selectedApp, DeviceType type) {
        try {
            checkNotBlocked();
            return cloudFacade.extractRemoteLangfilesForApplication(selectedApp.getAppName(), type.name());
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public AudioLineInfo getAudioLineInfo(String deviceId) {
        try {
            checkNotBlocked();
            return cloudFacade.getAudioLineInfo(deviceId);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public NVStats getNVStats(String deviceId) {
        try {
            checkNotBlocked();
            return cloudFacade.getNVStats(deviceId);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public void sendLastDevicesInteractions(Map<String, Date> map) {
        try {
            checkNotBlocked();
            cloudFacade.sendLastDevicesInteractions(map);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public boolean isCollectSupportDataAllowedForAnyUser() {
        try {
            checkNotBlocked();
            return cloudFacade.isCollectSupportDataAllowedForAnyUser();
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    /**
     * The result always has an activity array: empty for a null or empty list, otherwise one block
     * per restricted app in the list's order.
     */
    public BlockInstractions getAndroidBlockInstructions() {
        try {
            checkNotBlocked();
            Collection<RestrictedAppInfo> restrictedApplications = cloudFacade.getCurrentUserAndroidRestrictedApplications();
            BlockInstractions block = new BlockInstractions();
            if (restrictedApplications == null || restrictedApplications.isEmpty()) {
                block.setActivities(new ActivityBlock[0]);
            } else {
                List<ActivityBlock> activities = restrictedApplications.stream().map(this::toActivityBlock).collect(Collectors.toList());
                block.setActivities(activities.toArray(new ActivityBlock[0]));
            }
            return block;
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    /**
     * The app's reaction becomes the block's action; text and match type are copied as they are.
     */
    private ActivityBlock toActivityBlock(RestrictedAppInfo info) {
        ActivityBlock block = new ActivityBlock();
        block.setActivityText(info.getText());
        block.setMatchType(info.getMatchType());
        block.setAction(info.getReaction());
        return block;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getUsername() {
        return username;
    }

    public String getLocalHostname() {
        return localHostname;
    }

    /**
     * Reads the static value, which is the last version that any instance's connect read.
     */
    public String getServerVersion() {
        return serverVersion;
    }

    public List<CloudServerSim> getAllSimCardForAgent(String agentId) {
        try {
            checkNotBlocked();
            return cloudFacade.getAllSimCardForAgent(agentId);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public List<CloudServerMssbTerminal> listMssbDevices(String mssbSerialNumber) {
        try {
            checkNotBlocked();
            return cloudFacade.listMssbDevicesForDHM(mssbSerialNumber);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public void loadSimToDevice(String mssbSerialNumber, CloudServerSim cloudServerSim) {
        try {
            checkNotBlocked();
            cloudFacade.loadSimToDevice(mssbSerialNumber, cloudServerSim);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public void unloadSimFromDevice(String mssbV2Serial) {
        try {
            checkNotBlocked();
            cloudFacade.unLoadSimToDevice(mssbV2Serial);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    public void makeSureIosDeviceInitialized(String iosDhmSerial) {
        try {
            checkNotBlocked();
            cloudFacade.makeSureIosDeviceInitialized(iosDhmSerial);
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager.getInstance().blockAccess();
            throw e;
        }
    }

    /**
     * Goes through CloudServerClient with the stored credentials instead of the facade, so it
     * neither checks for nor sets a block.
     */
    public File downloadFile(File file, String deviceSerialNumber, boolean instrumentationNeeded) {
        return CloudServerClient.instrumentIosApp(serverHost, serverPort, username, encryptedPassword, trustHost, file,
                deviceSerialNumber, instrumentationNeeded);
    }

    /**
     * Uploads the key store with the stored credentials and returns the login token that the
     * install methods pass on.
     */
    public String getLoginToken(String keystorePath, String keystorePass, String certAlias, String certPass) {
        return CloudServerClient.uploadCustomKeystore(serverHost, serverPort, username, encryptedPassword, trustHost,
                keystorePath, keystorePass, certAlias, certPass);
    }

    /**
     * checkNotBlocked is the only guard here; there is no catch, so credential exceptions pass
     * through without blocking access.
     */
    public void initiateCall(String deviceId, String number, int timeoutSec) {
        checkNotBlocked();

        String statusCallbackUrl = "http://nowhere.in.particular/";
        cloudFacade.initiateCallToDevice(deviceId, number, statusCallbackUrl, timeoutSec);
    }

    public void initiateSms(String deviceId, String number, String message) {
        checkNotBlocked();
        String statusCallbackUrl = "http://nowhere.in.particular/";
        cloudFacade.initiateSMSToDevice(deviceId, number, message, statusCallbackUrl);
    }

    public String getAccessKey() {
        // A null result is not cached, so the next call asks again.
        if (accessKey == null) {
            accessKey = CloudServerClient.getAccessKey(serverHost, serverPort, username, encryptedPassword, trustHost);
        }
        return accessKey;
    }
}
