package com.torlelin.device.ios.profile.devportal;

import com.torlelin.device.ios.profile.devportal.accounts.AccountKey;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccountManager;
import com.torlelin.device.ios.profile.devportal.api.AccountResolver;
import com.torlelin.device.ios.profile.devportal.api.Credentials;
import com.torlelin.device.ios.profile.devportal.clients.ClientRegistry;
import com.torlelin.device.ios.profile.devportal.clients.PortalClient;

import java.util.List;

import lombok.SneakyThrows;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.team.ADPTeam;
import xign.client.entity.team.TeamProvider;

/**
 * The local accounts (loaded once from the accounts directory) and the portal sessions of their teams.
 */
public class DevPortalManager {
    /**
     * Static: only the first DevPortalManager of the process calls load, and later instances skip
     * it.
     */
    private static boolean loaded = false;

    protected final AccountResolver resolver;
    protected final AppleAccountManager accountManager = new AppleAccountManager();

    public DevPortalManager(AccountResolver resolver) {
        this.resolver = resolver;
        // The class lock keeps two instances built at the same time from both loading.
        synchronized (DevPortalManager.class) {
            if (!loaded) {
                accountManager.load();
                loaded = true;
            }
        }
    }

    public List<AppleAccount> getAccounts() {
        return accountManager.getAccounts();
    }

    /**
     * Logs in with the credentials and selects their team; fails when the Apple ID has no such team.
     */
    @SneakyThrows
    protected AppleDeveloperPortalClient login(Credentials credentials) {
        AppleDeveloperPortalClient client = AppleDeveloperPortalClient.create(credentials.getAppleId(), credentials.getPassword());
        // Team ids are compared without regard to case; an Apple ID lacking the team throws before
        // anything else is done.
        ADPTeam team = client.getProvider(TeamProvider.class).listTeams().stream()
                .filter(t -> t.teamId.equalsIgnoreCase(credentials.getTeamId())).findFirst()
                .orElseThrow(() -> new RuntimeException("No team " + credentials.getTeamId() + " for " + credentials.getAppleId()));
        // Later portal calls on this client act for the selected team.
        client.selectTeam(team);
        return client;
    }

    /**
     * Logs in and registers the session of the credentials' team in ClientRegistry.
     */
    protected PortalClient connect(Credentials credentials) {
        AppleDeveloperPortalClient client = login(credentials);
        // An account already known for this Apple ID and team is reused; otherwise a new one is
        // keyed on both.
        AppleAccount account = AppleAccountManager.getStatus(credentials.getAppleId(), client.getSelectedTeam().teamId);
        if (account == null) {
            account = new AppleAccount(AccountKey.create(credentials.getAppleId(), client.getSelectedTeam().teamId));
        }
        // The team is set from the portal in both cases.
        account.setTeam(client.getSelectedTeam());
        PortalClient portalClient = new PortalClient(account, client);
        ClientRegistry.addClient(account, portalClient);
        return portalClient;
    }
}
