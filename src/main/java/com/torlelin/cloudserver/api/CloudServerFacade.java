package com.torlelin.cloudserver.api;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The remote interface of the cloud server, called over HTTP invoker with the current user's
 * credentials (see CloudServerClientFactory). Times in millis are the client's clock.
 */
public interface CloudServerFacade {

    String getVersion();

    boolean isClientVersionSupported(String version);

    CloudServerUserInfo getCurrentUser();

    Collection<CloudServerProjectInfo> getCurrentUserProjects();

    Collection<CloudServerDeviceInfo> getDevices(long currentTimeInMillis);

    /**
     * The whole bean travels, so every field must hold a serializable value.
     */
    void updateDeviceInfo(CloudServerDeviceInfo deviceInfo);

    /**
     * A reservation that the user's tokens do not cover comes back as NotEnoughTokensException,
     * which is unchecked and so not declared here.
     */
    void reserveDevice(String deviceId, String ownerUsername, String ownerHost, DateTime start, DateTime end, long currentTimeInMillis);

    void releaseDevice(String deviceId, String ownerUsername, String ownerHost, long currentTimeInMillis);

    void releaseDevice(String deviceId, String ownerUsername, String ownerHost, long currentTimeInMillis, boolean withAppsRemoval);

    void setCurrentReservationHost(String deviceId, String host);

    Collection<CloudServerReservationInfo> getDeviceReservations(String deviceId, long currentTimeInMillis);

    void deleteReservation(String deviceId, DateTime start, DateTime end, long currentTimeInMillis);

    /**
     * HTTP invoker calls a remote method by its name and parameter types, so this name, as
     * written, and each overload's parameter list must match the server's exactly; renaming one
     * side breaks the call.
     */
    int getDefualtReservationTimeInHours();

    void sendLastDevicesInteractions(Map<String, Date> lastInteractions);

    Map<String, String> getCloudServerConfiguration();

    CloudServerLicenseInfo checkLicenseExpiration();

    CloudServerLicenseInfo checkLicense(Map<String, String> licenseProperties);

    byte[] getSigningDataFor(String ideId);

    boolean isCollectSupportDataAllowedForAnyUser();

    Collection<CloudServerApplicationInfo> getApplications();

    Collection<CloudServerApplicationInfo> getAllApplications();

    void installCloudApplication(String deviceId, String appPath, boolean noResign, boolean reinstall);

    /**
     * The forms with and without loginToken are separate remote methods; both must exist on the
     * server.
     */
    void installCloudApplication(String deviceId, String appPath, boolean noResign, boolean reinstall, String loginToken);

    void installCloudApplicationByID(long cloudAppId, String deviceId);

    void installCloudApplicationByID(long cloudAppId, String deviceId, boolean reinstall);

    void installCloudApplicationByID(long cloudAppId, String deviceId, boolean noResign, boolean reinstall);

    void installCloudApplicationByID(long cloudAppId, String deviceId, boolean noResign, boolean reinstall, String loginToken);

    void uninstallCloudApplication(String deviceId, String packageName, boolean noResign);

    String getBundleIdForApplication(String appName, String appPath);

    String extractRemoteLangfilesForApplication(String appName, String deviceType);

    Collection<RestrictedAppInfo> getCurrentUserAndroidRestrictedApplications();

    Collection<CloudServerNVProfile> getNVProfiles();

    void applyProfile(String deviceId, String profileId, String profileName, String ownerUsername);

    void cancelProfileApply(String deviceId, String profileId);

    NVStats getNVStats(String deviceId);

    AudioLineInfo getAudioLineInfo(String deviceId);

    List<CloudServerSim> getAllSimCardForAgent(String agentId);

    List<CloudServerMssbTerminal> listMssbDevicesForDHM(String mssbSerialNumber);

    void loadSimToDevice(String mssbSerialNumber, CloudServerSim sim);

    void unLoadSimToDevice(String mssbSerialNumber);

    void makeSureIosDeviceInitialized(String iosDhmSerial);

    void initiateCallToDevice(String deviceId, String fromNumber, String statusCallbackUrl, int timeoutSec);

    void initiateSMSToDevice(String deviceId, String fromNumber, String message, String statusCallbackUrl);
}
