/*
 * Wraps one developer-portal session for a single AppleAccount and puts team, device, app ID and
 * profile calls behind simpler methods. Every portal call handles failure the same way: if the
 * exception message is exactly "client not connected", the client removes itself from
 * ClientRegistry and throws ClientNotConnected; any other portal exception is rethrown unchanged.
 * Lombok's @SneakyThrows lets these checked exceptions leave methods that declare none.
 * renewClient swaps in a newly logged-in session that keeps the selected team, and the Comparator
 * ranks clients by program type and account expiration.
 */
package com.torlelin.device.ios.profile.devportal.clients;

import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceEntry;
import com.torlelin.device.ios.profile.devportal.api.AccountResolver;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.device.ADPDevice;
import xign.client.entity.device.DeviceProvider;
import xign.client.entity.identifiers.ADPAppId;
import xign.client.entity.identifiers.AppIdProvider;
import xign.client.entity.profile.ADPProfile;
import xign.client.entity.profile.ProfileProvider;
import xign.client.entity.team.ADPTeam;
import xign.client.entity.team.TeamProvider;
import xign.client.execption.AppleDeveloperPortalClientException;

public class PortalClient implements Comparator {

    private static Logger _log = Logger.getLogger(PortalClient.class);

    /**
     * Not final, because renewClient replaces it with a new session.
     */
    private AppleDeveloperPortalClient client;

    private final AppleAccount account;

    /**
     * Wall-clock milliseconds, set when the client is built and again after each successful
     * renewal.
     */
    private long lastRenewTime;

    public PortalClient(AppleAccount account, AppleDeveloperPortalClient client) {
        CliUtils.checkNotEmpty(account, "can't create PortalClient, account is null");
        CliUtils.checkNotEmpty(account, "can't create PortalClient, client is null");
        this.client = client;
        this.account = account;
        this.lastRenewTime = System.currentTimeMillis();
    }

    public void renewClient(String appleId, String password) {
        // The team is read from the old session before it is replaced, so the new session can
        // select the same team.
        ADPTeam selectedTeam = client.getSelectedTeam();
        // Only the Apple ID is checked against the account; the password is simply passed on to
        // the new login.
        if (!account.getAppleId().equals(appleId)) {
            throw new RuntimeException("Failed to renew client to " + account + "mismatch of AppleId");
        }
        try {
            AppleDeveloperPortalClient newClient = AppleDeveloperPortalClient.create(account.getAppleId(), password);
            newClient.selectTeam(selectedTeam);
            this.client = newClient;
            this.lastRenewTime = System.currentTimeMillis();
            // Adding this instance again replaces whatever the registry held under the account
            // key.
            ClientRegistry.addClient(account, this);
        } catch (AppleDeveloperPortalClientException ex) {
            _log.error("Failed to renew  client for account " + account, ex);
            ClientRegistry.removeClient(account);
        }
    }

    @SneakyThrows
    public List<ADPTeam> listTeams() {
        try {
        return client.getProvider(TeamProvider.class).listTeams();
        } catch (AppleDeveloperPortalClientException ex) {
            // The comparison is exact and case-sensitive, so any other wording of the message is
            // rethrown as the original exception.
            if ("client not connected".equals(ex.getMessage())) {
                _log.error("Failed to get list teams for account " + account, ex);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(ex.getMessage());
            } else {
                throw ex;
            }
        }
    }

    public ADPTeam getSelectedTeam() {
        return client.getSelectedTeam();
    }

    @SneakyThrows
    public List<ADPDevice> listDevices() {
        try {
            return client.getProvider(DeviceProvider.class).listDevices();
        } catch (AppleDeveloperPortalClientException ex) {
            if ("client not connected".equals(ex.getMessage())) {
                _log.error("Failed to get list device for account " + account, ex);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(ex.getMessage());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Lists the team's devices on every call, then registers the device only when its UDID is not
     * already there. For example, an existing "ABC" matches an entry "abc", so nothing is added.
     */
    public void addDeviceIfMissing(DeviceEntry entry, AccountResolver accountResolver) {
        CliUtils.checkNotEmpty(entry, "can't add device account, device is null");
        List<ADPDevice> existingDevices = listDevices();
        if (findDevice(entry, existingDevices) == null) {
            registerDevice(entry, accountResolver);
        }
    }

    @SneakyThrows
    public void registerDevice(DeviceEntry entry, AccountResolver accountResolver) {
        try {
            // A null resolver means nobody is asked for approval. Otherwise the resolver must
            // allow the account, or a RuntimeException is thrown before the portal is contacted.
            if (accountResolver == null || accountResolver.canAddAccount(getAccount(), entry)) {
                client.getProvider(DeviceProvider.class).addDevice(entry.getUdid(), entry.getDeviceName());
                // The device list is fetched again after the add, and UDIDs are compared in lower
                // case. The add counts as successful only if the new UDID actually shows up.
                Set<String> devices = client.getProvider(DeviceProvider.class).listDevices().stream().map(d -> d.deviceNumber.toLowerCase())
                        .collect(Collectors.toSet());
                if (!devices.contains(entry.getUdid().toLowerCase())) {
                    throw new RuntimeException("Failed to add device to account " + account);
                } else {
                    _log.debug("Added device: " + entry + " to account " + account);
                }
            } else {
                throw new RuntimeException("User refused to add device to account");
            }
        } catch (AppleDeveloperPortalClientException ex) {
            _log.error("Failed to add device to account " + account, ex);
            if ("client not connected".equals(ex.getMessage())) {
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(ex.getMessage());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Returns the first device whose number matches the UDID ignoring case, or null when none
     * matches.
     */
    private ADPDevice findDevice(DeviceEntry entry, List<ADPDevice> existingDevices) {
        for (ADPDevice device : existingDevices) {
            if (device.deviceNumber.equalsIgnoreCase(entry.getUdid())) {
                return device;
            }
        }
        return null;
    }

    @SneakyThrows
    public List<ADPAppId> listAppIds() {
        try {
            return client.getProvider(AppIdProvider.class).listAppIds();
        } catch (AppleDeveloperPortalClientException ex) {
            if ("client not connected".equals(ex.getMessage())) {
                _log.error("Failed to get list of app IDs for account " + account, ex);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(ex.getMessage());
            } else {
                throw ex;
            }
        }
    }

    @SneakyThrows
    public ADPAppId findOrAddAppId(String appId) {
        CliUtils.checkNotEmpty(appId, "Can't to add app ID to account " + account + " app ID is null.");
        // Any identifier containing "*" is rejected here; wildcard IDs go through
        // findOrAddWildCardAppId.
        if (appId.contains("*"))
            throw new RuntimeException("In order to add WildCardAppID use the method addWildCardAppIDIfNeeded()");
        List<ADPAppId> appIds = listAppIds();
        // An existing iOS app ID with the same identifier, ignoring case, is returned without
        // adding a new one.
        ADPAppId app = findAppId(appId, appIds);
        if (app != null) {
            return app;
        }
        //add app
        try {
            // The first argument, false, asks for an explicit ID. The display name replaces each
            // character that is not a letter, digit or whitespace with a space, so "com.acme.app"
            // gives a fixed prefix followed by "com acme app".
            return client.getProvider(AppIdProvider.class).addAppId(false, appId, "Experitest Explicit " + appId.replaceAll("[^a-zA-Z0-9\\s]", " "));
        } catch (AppleDeveloperPortalClientException ex) {
            if ("client not connected".equals(ex.getMessage())) {
                _log.error("Failed to add app ID:" + appId + " to account " + account, ex);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(ex.getMessage());
            } else {
                throw ex;
            }
        }
    }

    private ADPAppId findAppId(String appId, List<ADPAppId> appIds) {
        // Only entries whose platform is exactly "ios" are considered, and the first match in list
        // order wins.
        return appIds.stream().filter(id -> id.appIdPlatform.equals("ios")).filter(id -> id.identifier.equalsIgnoreCase(appId)).findFirst().orElse(null);
    }

    @SneakyThrows
    public ADPAppId findOrAddWildCardAppId() {
        // Free-program teams are rejected before any portal call is made.
        if (client.getSelectedTeam().isFreeProvisioningProgram()) {
            throw new RuntimeException("Can't add WildCardAppID to free provisioning program");
        }

        List<ADPAppId> appIds = listAppIds();
        ADPAppId app = findWildCardAppId(appIds);
        if (app != null) {
            return app;
        }
        //add app
        try {
            // The first argument, true, asks for a wildcard ID, and the identifier is the single
            // character "*".
            return client.getProvider(AppIdProvider.class).addAppId(true, "*", "Experitest WildCard");
        } catch (AppleDeveloperPortalClientException ex) {
            if ("client not connected".equals(ex.getMessage())) {
                _log.error("Failed to add wildCard app ID to account: " + account, ex);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(ex.getMessage());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Finds the iOS app ID whose identifier is "*", using the same lookup as explicit IDs.
     */
    private ADPAppId findWildCardAppId(List<ADPAppId> appIds) {
        return findAppId("*", appIds);
    }

    @SneakyThrows
    public ADPProfile downloadProfile(ADPAppId id) {
        // A null app ID is rejected before the portal is contacted.
        CliUtils.checkNotEmpty(id, "Can't downLoad profile for the account " + account + " app ID is null.");
        try {
            return client.getProvider(ProfileProvider.class).downloadTeamProvisioningProfile(id);
        } catch (AppleDeveloperPortalClientException ex) {
            if ("client not connected".equals(ex.getMessage())) {
                _log.error("Failed to downLoad profile for the account: " + account, ex);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(ex.getMessage());
            } else {
                throw ex;
            }
        }
    }

    public String bundleIdFor(String appId) {
        CliUtils.checkNotEmpty(appId, "App ID is null.");
        // Uses the team selected in the current session; for team "T1" and app ID "app" the result
        // is "com.T1_app".
        String bundleIdPrefix = "com." + getSelectedTeam().teamId + "_";
        return bundleIdPrefix + appId;
    }

    public AppleAccount getAccount() {
        return account;
    }

    /**
     * A free provisioning client comes before a paid one. Otherwise the one with the later
     * expiration comes first; clients with the same expiration compare equal.
     */
    public int compareClients(PortalClient client1, PortalClient client2) {
        if (client1.getSelectedTeam().isFreeProvisioningProgram() != client2.getSelectedTeam().isFreeProvisioningProgram())
            return client1.getSelectedTeam().isFreeProvisioningProgram() ? -1 : 1;
        else {
            // Swapping the arguments reverses the natural order of expiration, so a client that
            // expires later returns a negative value and sorts first.
            return client2.getAccount().getExpiration().compareTo(client1.getAccount().getExpiration());
        }
    }

    /**
     * The raw Comparator casts both arguments, so any object that is not a PortalClient causes a
     * ClassCastException.
     */
    @Override
    public int compare(Object o1, Object o2) {
        return compareClients((PortalClient) o1, (PortalClient) o2);
    }
}
