/*
 * A process-wide static registry that maps each account key string to its PortalClient.
 * PortalClient calls addClient after a successful renewal and removeClient when a portal call
 * reports the client is not connected. Adding, removing and lookup all run under one shared lock;
 * listClients reads the map without taking it.
 */
package com.torlelin.device.ios.profile.devportal.clients;

import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ClientRegistry {
    private static Logger _log = Logger.getLogger(ClientRegistry.class);

    private static ConcurrentHashMap<String, PortalClient> clients = new ConcurrentHashMap<>();

    private static final Object lock = new Object();

    /**
     * Copies the current values into a new list, so later registry changes do not affect a list
     * already returned.
     */
    public static List<PortalClient> listClients() {
        return Collections.list(clients.elements());
    }

    /**
     * Each account key holds at most one client, so adding under a key that is already used
     * replaces the earlier client.
     */
    public static void addClient(AppleAccount key, PortalClient client) {
        synchronized (lock) {
            CliUtils.checkNotEmpty(key, "Failed to add client, account info is null");
            CliUtils.checkNotEmpty(client, "Failed to add client, client is null");
            clients.put(key.getKey(), client);
            _log.info("Client for " + key + " added.");
        }
    }

    /**
     * The lock makes the lookup and the removal one step, so no other caller can add or remove
     * under the same key in between; an absent key is only logged.
     */
    public static void removeClient(AppleAccount account) {
        synchronized (lock) {
            CliUtils.checkNotEmpty(account, "Failed to remove client, account info is null");
            if (clients.get(account.getKey()) != null) {
                _log.info("Remove client for" + account + ".");
                clients.remove(account.getKey());
            } else {
                _log.info("Remove client for" + account + " not found.");
            }
        }
    }

    /**
     * Returns null when no client is registered for the account's key.
     */
    public static PortalClient getClient(AppleAccount account) {
        synchronized (lock) {
            CliUtils.checkNotEmpty(account, "Failed to get client, account info is null");
            return clients.get(account.getKey());
        }
    }

}
