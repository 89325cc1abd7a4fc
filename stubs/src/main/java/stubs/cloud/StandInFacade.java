// Stand-in for the cloud server's side of CloudServerFacade (see CloudServerStandIn): users,
// projects, devices, reservations, applications, SIMs, network profiles and calls are kept in
// memory; every answer is computed from what it was told through add* or through the facade.
// Client licence checks are refused, as a licence server stand-in must.
package stubs.cloud;

import com.torlelin.cloudserver.api.AudioLineInfo;
import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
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
import com.torlelin.cloudserver.api.NotEnoughTokensException;
import com.torlelin.cloudserver.api.RestrictedAppInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.security.authentication.LockedException;

public class StandInFacade implements CloudServerFacade {
    public static final String VERSION = "20.1";

    private static class User {
        String password;
        CloudServerUserInfo info = new CloudServerUserInfo();
        Set<String> projects = new LinkedHashSet<>();
        boolean locked;
        String accessKey;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> projects = new LinkedHashMap<>();
    private final Map<String, CloudServerDeviceInfo> devices = new LinkedHashMap<>();
    private final List<CloudServerReservationInfo> reservations = new ArrayList<>();
    private final Map<Long, CloudServerApplicationInfo> applications = new LinkedHashMap<>();
    private final Map<String, Set<String>> installed = new HashMap<>();
    private final Map<String, List<CloudServerSim>> simsByAgent = new HashMap<>();
    private final Map<String, List<CloudServerMssbTerminal>> terminalsByMssb = new HashMap<>();
    private final Map<String, CloudServerNVProfile> nvProfiles = new LinkedHashMap<>();
    private final Map<String, String> appliedProfiles = new HashMap<>();
    private final Map<String, Date> lastInteractions = new HashMap<>();
    private final Map<String, String> configuration = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private int defaultReservationHours = 2;

    private final ThreadLocal<String> callUser = new ThreadLocal<>();
    private final ThreadLocal<String> callProject = new ThreadLocal<>();

    // ---- what the stand-in is told ----

    public synchronized void addProject(String id, String name) {
        projects.put(id, name);
    }

    public synchronized void addUser(String name, String password, String role, String... projectIds) {
        User user = new User();
        user.password = password;
        user.info.setUsername(name);
        user.info.setRole(role);
        user.info.setAccountStatus("Active");
        user.accessKey = UUID.randomUUID().toString();
        for (String id : projectIds) {
            user.projects.add(id);
        }
        users.put(name, user);
    }

    public synchronized void setLocked(String name, boolean locked) {
        users.get(name).locked = locked;
    }

    public synchronized void setTokens(String name, Long tokens) {
        users.get(name).info.setTokens(tokens);
    }

    public synchronized CloudServerDeviceInfo addDevice(String deviceId, String os, String model, String status) {
        CloudServerDeviceInfo device = new CloudServerDeviceInfo();
        device.setDeviceId(deviceId);
        device.setSerialNumber(deviceId);
        device.setName(model);
        device.setDescription(model);
        device.setDeviceModel(model);
        device.setDeviceType(os);
        device.setDeviceCategory("PHONE");
        device.setDeviceStatus(status);
        devices.put(deviceId, device);
        return device;
    }

    public synchronized void addApplication(CloudServerApplicationInfo app) {
        applications.put(app.getId(), app);
    }

    public synchronized void addSim(String agentId, CloudServerSim sim) {
        simsByAgent.computeIfAbsent(agentId, k -> new ArrayList<>()).add(sim);
    }

    public synchronized void addMssbTerminal(String mssbSerialNumber, CloudServerMssbTerminal terminal) {
        terminalsByMssb.computeIfAbsent(mssbSerialNumber, k -> new ArrayList<>()).add(terminal);
    }

    public synchronized void addNVProfile(CloudServerNVProfile profile) {
        nvProfiles.put(profile.getId(), profile);
    }

    public synchronized void setConfiguration(String key, String value) {
        configuration.put(key, value);
    }

    public synchronized void setDefaultReservationHours(int hours) {
        defaultReservationHours = hours;
    }

    // ---- what a test or the console reads back ----

    public synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    public synchronized Set<String> getInstalled(String deviceId) {
        return new LinkedHashSet<>(installed.getOrDefault(deviceId, new LinkedHashSet<>()));
    }

    public synchronized Map<String, Date> getLastInteractions() {
        return new HashMap<>(lastInteractions);
    }

    public synchronized String getAppliedProfile(String deviceId) {
        return appliedProfiles.get(deviceId);
    }

    public synchronized String getAccessKey(String username) {
        return users.get(username).accessKey;
    }

    // ---- per call: the user from Basic auth and the login project header ----

    synchronized boolean checkPassword(String username, String password) {
        User user = users.get(username);
        return user != null && user.password.equals(password);
    }

    void beginCall(String username, String project) {
        callUser.set(username);
        callProject.set(project);
    }

    void endCall() {
        callUser.remove();
        callProject.remove();
    }

    private User currentUser() {
        User user = users.get(callUser.get());
        if (user == null) {
            throw new IllegalStateException("No user for this call");
        }
        if (user.locked) {
            throw new LockedException("User account is locked");
        }
        return user;
    }

    private String loginProject(User user) {
        String project = callProject.get();
        if (project != null && user.projects.contains(project)) {
            return project;
        }
        return user.projects.size() == 1 ? user.projects.iterator().next() : null;
    }

    private CloudServerDeviceInfo device(String deviceId) {
        CloudServerDeviceInfo device = devices.get(deviceId);
        if (device == null) {
            throw new IllegalArgumentException("Unknown device " + deviceId);
        }
        return device;
    }

    private CloudServerDeviceInfo ownedDevice(String deviceId, String username) {
        CloudServerDeviceInfo device = device(deviceId);
        if (device.getOwnerUsername() == null || !device.getOwnerUsername().equals(username)) {
            throw new IllegalStateException("Device " + deviceId + " is not reserved by " + username);
        }
        return device;
    }

    // ---- CloudServerFacade ----

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public boolean isClientVersionSupported(String version) {
        return version != null && !version.isEmpty();
    }

    @Override
    public synchronized CloudServerUserInfo getCurrentUser() {
        User user = currentUser();
        CloudServerUserInfo info = user.info;
        info.setNumberOfProjects(user.projects.size());
        info.setLoginProjectId(loginProject(user));
        if (info.getLoginProjectId() != null) {
            info.setLastLoginProjectId(Long.valueOf(info.getLoginProjectId()));
        }
        return info;
    }

    @Override
    public synchronized Collection<CloudServerProjectInfo> getCurrentUserProjects() {
        List<CloudServerProjectInfo> result = new ArrayList<>();
        for (String id : currentUser().projects) {
            CloudServerProjectInfo project = new CloudServerProjectInfo();
            project.setId(id);
            project.setName(projects.get(id));
            result.add(project);
        }
        return result;
    }

    @Override
    public synchronized Collection<CloudServerDeviceInfo> getDevices(long currentTimeInMillis) {
        currentUser();
        expireReservations(currentTimeInMillis);
        return new ArrayList<>(devices.values());
    }

    private void expireReservations(long now) {
        for (CloudServerDeviceInfo device : devices.values()) {
            DateTime end = device.getOwnershipEnd();
            if (device.getOwnerUsername() != null && end != null && end.getMillis() <= now) {
                clearOwner(device);
            }
        }
        reservations.removeIf(r -> r.getEnd() != null && r.getEnd().getMillis() <= now);
    }

    @Override
    public synchronized void updateDeviceInfo(CloudServerDeviceInfo deviceInfo) {
        currentUser();
        device(deviceInfo.getDeviceId());
        devices.put(deviceInfo.getDeviceId(), deviceInfo);
    }

    @Override
    public synchronized void reserveDevice(String deviceId, String ownerUsername, String ownerHost, DateTime start, DateTime end,
                                           long currentTimeInMillis) {
        User user = currentUser();
        expireReservations(currentTimeInMillis);
        CloudServerDeviceInfo device = device(deviceId);
        if ("offline".equalsIgnoreCase(device.getDeviceStatus())) {
            throw new IllegalStateException("Device " + deviceId + " is offline");
        }
        if (device.getOwnerUsername() != null && !device.getOwnerUsername().equals(ownerUsername)) {
            throw new IllegalStateException("Device " + deviceId + " is reserved by " + device.getOwnerUsername());
        }
        Long tokens = user.info.getTokens();
        if (tokens != null && start != null && end != null) {
            long hours = Math.max(1, (end.getMillis() - start.getMillis() + 3599999) / 3600000);
            if (tokens < hours) {
                throw new NotEnoughTokensException("Reservation needs " + hours + " tokens, " + tokens + " left");
            }
            user.info.setTokens(tokens - hours);
        }
        device.setOwnerUsername(ownerUsername);
        device.setOwnerHost(ownerHost == null ? "NO_HOST" : ownerHost);
        device.setOwnershipStart(start);
        device.setOwnershipEnd(end);
        String project = loginProject(user);
        device.setOwnerProjectId(project == null ? null : Long.valueOf(project));
        CloudServerReservationInfo reservation = new CloudServerReservationInfo();
        reservation.setDeviceId(deviceId);
        reservation.setUsername(ownerUsername);
        reservation.setStart(start);
        reservation.setEnd(end);
        reservations.add(reservation);
    }

    @Override
    public void releaseDevice(String deviceId, String ownerUsername, String ownerHost, long currentTimeInMillis) {
        releaseDevice(deviceId, ownerUsername, ownerHost, currentTimeInMillis, false);
    }

    @Override
    public synchronized void releaseDevice(String deviceId, String ownerUsername, String ownerHost, long currentTimeInMillis,
                                           boolean withAppsRemoval) {
        currentUser();
        CloudServerDeviceInfo device = ownedDevice(deviceId, ownerUsername);
        clearOwner(device);
        reservations.removeIf(r -> r.getDeviceId().equals(deviceId) && r.getUsername().equals(ownerUsername)
                && (r.getStart() == null || r.getStart().getMillis() <= currentTimeInMillis));
        if (withAppsRemoval) {
            installed.remove(deviceId);
        }
    }

    private void clearOwner(CloudServerDeviceInfo device) {
        device.setOwnerUsername(null);
        device.setOwnerHost(null);
        device.setOwnerProjectId(null);
        device.setOwnershipStart(null);
        device.setOwnershipEnd(null);
    }

    @Override
    public synchronized void setCurrentReservationHost(String deviceId, String host) {
        ownedDevice(deviceId, currentUser().info.getUsername()).setOwnerHost(host);
    }

    @Override
    public synchronized Collection<CloudServerReservationInfo> getDeviceReservations(String deviceId, long currentTimeInMillis) {
        currentUser();
        expireReservations(currentTimeInMillis);
        return reservations.stream().filter(r -> r.getDeviceId().equals(deviceId)).collect(Collectors.toList());
    }

    @Override
    public synchronized void deleteReservation(String deviceId, DateTime start, DateTime end, long currentTimeInMillis) {
        String username = currentUser().info.getUsername();
        boolean removed = reservations.removeIf(r -> r.getDeviceId().equals(deviceId) && r.getUsername().equals(username)
                && r.getStart().equals(start) && r.getEnd().equals(end));
        if (!removed) {
            throw new IllegalArgumentException("No such reservation of " + deviceId);
        }
    }

    @Override
    public synchronized int getDefualtReservationTimeInHours() {
        currentUser();
        return defaultReservationHours;
    }

    @Override
    public synchronized void sendLastDevicesInteractions(Map<String, Date> interactions) {
        currentUser();
        lastInteractions.putAll(interactions);
    }

    @Override
    public synchronized Map<String, String> getCloudServerConfiguration() {
        currentUser();
        return new HashMap<>(configuration);
    }

    @Override
    public CloudServerLicenseInfo checkLicenseExpiration() {
        return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
    }

    @Override
    public CloudServerLicenseInfo checkLicense(Map<String, String> licenseProperties) {
        return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
    }

    @Override
    public byte[] getSigningDataFor(String ideId) {
        throw new UnsupportedOperationException("The cloud server stand-in holds no signing data");
    }

    @Override
    public boolean isCollectSupportDataAllowedForAnyUser() {
        return false;
    }

    @Override
    public synchronized Collection<CloudServerApplicationInfo> getApplications() {
        currentUser();
        return new ArrayList<>(applications.values());
    }

    @Override
    public Collection<CloudServerApplicationInfo> getAllApplications() {
        return getApplications();
    }

    @Override
    public void installCloudApplication(String deviceId, String appPath, boolean noResign, boolean reinstall) {
        install(deviceId, appPath);
    }

    @Override
    public void installCloudApplication(String deviceId, String appPath, boolean noResign, boolean reinstall, String loginToken) {
        install(deviceId, appPath);
    }

    @Override
    public void installCloudApplicationByID(long cloudAppId, String deviceId) {
        installById(cloudAppId, deviceId);
    }

    @Override
    public void installCloudApplicationByID(long cloudAppId, String deviceId, boolean reinstall) {
        installById(cloudAppId, deviceId);
    }

    @Override
    public void installCloudApplicationByID(long cloudAppId, String deviceId, boolean noResign, boolean reinstall) {
        installById(cloudAppId, deviceId);
    }

    @Override
    public void installCloudApplicationByID(long cloudAppId, String deviceId, boolean noResign, boolean reinstall, String loginToken) {
        installById(cloudAppId, deviceId);
    }

    private synchronized void installById(long cloudAppId, String deviceId) {
        CloudServerApplicationInfo app = applications.get(cloudAppId);
        if (app == null) {
            throw new IllegalArgumentException("Unknown application " + cloudAppId);
        }
        install(deviceId, app.getPackageName());
    }

    private synchronized void install(String deviceId, String packageName) {
        ownedDevice(deviceId, currentUser().info.getUsername());
        installed.computeIfAbsent(deviceId, k -> new LinkedHashSet<>()).add(packageName);
    }

    @Override
    public synchronized void uninstallCloudApplication(String deviceId, String packageName, boolean noResign) {
        ownedDevice(deviceId, currentUser().info.getUsername());
        Set<String> apps = installed.get(deviceId);
        if (apps == null || !apps.remove(packageName)) {
            throw new IllegalArgumentException(packageName + " is not installed on " + deviceId);
        }
    }

    @Override
    public synchronized String getBundleIdForApplication(String appName, String appPath) {
        currentUser();
        return applications.values().stream().filter(a -> appName.equals(a.getName()))
                .map(CloudServerApplicationInfo::getBundleIdentifier).findFirst().orElse(null);
    }

    @Override
    public String extractRemoteLangfilesForApplication(String appName, String deviceType) {
        throw new UnsupportedOperationException("The cloud server stand-in holds no language files");
    }

    @Override
    public Collection<RestrictedAppInfo> getCurrentUserAndroidRestrictedApplications() {
        return new ArrayList<>();
    }

    @Override
    public synchronized Collection<CloudServerNVProfile> getNVProfiles() {
        currentUser();
        return new ArrayList<>(nvProfiles.values());
    }

    /**
     * Taken as the program sends it (NetworkConditionsManager through CloudEvent): the device's serial
     * number, its IP address (the target of the profile), the device's name and the profile's name.
     */
    @Override
    public synchronized void applyProfile(String deviceId, String targetAddress, String deviceName, String profileName) {
        ownedDevice(deviceId, currentUser().info.getUsername());
        CloudServerNVProfile profile = nvProfiles.values().stream()
                .filter(p -> p.getName().equals(profileName) || p.getId().equals(profileName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown network profile " + profileName));
        appliedProfiles.put(deviceId, profile.getName() + " on " + targetAddress);
    }

    /** Taken as the program sends it: the device's serial number and its name. */
    @Override
    public synchronized void cancelProfileApply(String deviceId, String deviceName) {
        ownedDevice(deviceId, currentUser().info.getUsername());
        appliedProfiles.remove(deviceId);
    }

    @Override
    public NVStats getNVStats(String deviceId) {
        return new NVStats();
    }

    @Override
    public AudioLineInfo getAudioLineInfo(String deviceId) {
        throw new UnsupportedOperationException("The cloud server stand-in has no audio lines");
    }

    @Override
    public synchronized List<CloudServerSim> getAllSimCardForAgent(String agentId) {
        currentUser();
        return new ArrayList<>(simsByAgent.getOrDefault(agentId, new ArrayList<>()));
    }

    @Override
    public synchronized List<CloudServerMssbTerminal> listMssbDevicesForDHM(String mssbSerialNumber) {
        currentUser();
        return new ArrayList<>(terminalsByMssb.getOrDefault(mssbSerialNumber, new ArrayList<>()));
    }

    @Override
    public synchronized void loadSimToDevice(String mssbSerialNumber, CloudServerSim sim) {
        currentUser();
        for (CloudServerMssbTerminal terminal : terminalsByMssb.getOrDefault(mssbSerialNumber, new ArrayList<>())) {
            terminal.setSimCardId(sim.getId());
            terminal.setAvailable(false);
            return;
        }
        throw new IllegalArgumentException("No terminal on " + mssbSerialNumber);
    }

    @Override
    public synchronized void unLoadSimToDevice(String mssbSerialNumber) {
        currentUser();
        for (CloudServerMssbTerminal terminal : terminalsByMssb.getOrDefault(mssbSerialNumber, new ArrayList<>())) {
            terminal.setSimCardId(-1L);
            terminal.setAvailable(true);
        }
    }

    @Override
    public synchronized void makeSureIosDeviceInitialized(String iosDhmSerial) {
        device(iosDhmSerial);
    }

    @Override
    public synchronized void initiateCallToDevice(String deviceId, String fromNumber, String statusCallbackUrl, int timeoutSec) {
        ownedDevice(deviceId, currentUser().info.getUsername());
        calls.add("call " + deviceId + " from " + fromNumber + " for " + timeoutSec + "s");
    }

    @Override
    public synchronized void initiateSMSToDevice(String deviceId, String fromNumber, String message, String statusCallbackUrl) {
        ownedDevice(deviceId, currentUser().info.getUsername());
        calls.add("sms " + deviceId + " from " + fromNumber + ": " + message);
    }
}
