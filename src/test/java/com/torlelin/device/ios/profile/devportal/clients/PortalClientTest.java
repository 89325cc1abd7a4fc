/*
 * Checks how PortalClient orders portal clients, using a local DevPortalServer that holds one paid
 * team and one free team. startPortal binds the server to a free port (0 asks for one) and puts
 * its URL in the "xign.portal.url" system property before any client is made; stopPortal shuts the
 * server down after the tests.
 */
package com.torlelin.device.ios.profile.devportal.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.ios.profile.devportal.accounts.AccountKey;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.ios.portal.DevPortalServer;
import xign.client.AppleDeveloperPortalClient;

/** Portal sessions of the portal stand-in's teams, ordered as the clients' comparator orders them. */
@Timeout(60)
class PortalClientTest {
    static DevPortalServer portal;

    @BeforeAll
    static void startPortal() throws Exception {
        portal = new DevPortalServer(0);
        portal.addTeam("paid@example.com", "pw", "PAID1", "Paid Team", true);
        portal.addTeam("free@example.com", "pw", "FREE1", "Personal Team", false);
        // start() returns the port that was bound, and the URL is built from it.
        System.setProperty("xign.portal.url", "http://127.0.0.1:" + portal.start());
    }

    @AfterAll
    static void stopPortal() {
        portal.stop();
    }

    static PortalClient client(String appleId, String teamId, long expiration) throws Exception {
        // The anonymous subclass makes getExpiration return the number passed in, so each client's
        // expiration is set by the test.
        AppleAccount account = new AppleAccount(AccountKey.create(appleId, teamId)) {
            @Override
            public Date getExpiration() {
                return new Date(expiration);
            }
        };
        return new PortalClient(account, AppleDeveloperPortalClient.create(appleId, "pw"));
    }

    @Test
    void freeClientsComeFirstThenTheLaterExpirationAndEqualOnesCompareEqual() throws Exception {
        PortalClient free = client("free@example.com", "FREE1", 1000);
        PortalClient paid = client("paid@example.com", "PAID1", 2000);
        PortalClient samePaid = client("paid@example.com", "PAID1", 2000);
        // PortalClient is itself the comparator: the free client (1000) must come before the paid
        // one (2000), the reversed call must be positive, and two clients with the same account
        // and expiration must compare as 0.
        assertTrue(paid.compare(free, paid) < 0);
        assertTrue(paid.compare(paid, free) > 0);
        assertEquals(0, paid.compare(paid, samePaid));
        List<PortalClient> clients = new ArrayList<>(List.of(paid, free));
        // The list is sorted with paid as the Comparator, so [paid, free] must become [free,
        // paid].
        clients.sort(paid);
        assertEquals(List.of(free, paid), clients);
    }
}
