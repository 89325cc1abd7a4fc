/*
 * Keeps an in-memory view of which SIM cards belong to each cloud agent and which SIMs each device
 * can use. refreshAgentSims derives agent hosts from the cloud device ids, fetches each agent's
 * SIM list through CloudServerController and replaces agentSims. syncAllAgents then walks those
 * agents, fetches their MSSB terminals and records a DeviceSims entry per terminal in simDevices.
 * syncAllAgents only iterates agentSims, which starts empty, so it does nothing until
 * refreshAgentSims has run. The query methods read both maps under one read-write lock and return
 * null when the device or its agent is unknown.
 */
package com.torlelin.image.agent.cloudcache;

import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.image.agent.cloud2.CloudServerController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

class SimCardRegistry {

    private static final Logger _log = Logger.getLogger(SimCardRegistry.class);

    /**
     * Matches terminals that report themselves unavailable; findFreeSims counts the SIMs of these
     * terminals as taken.
     */
    private static final Predicate<CloudServerMssbTerminal> unavailableTerminal = terminal -> !terminal.isAvailable();

    /**
     * Readers take the read lock, while refreshAgentSims (to replace agentSims) and
     * addTerminalDevice (to put into simDevices) take the write lock.
     */
    private ReadWriteLock lock;

    /**
     * Agent SIM registries keyed by server name; refreshAgentSims replaces the whole map instead
     * of editing entries.
     */
    private Map<String, CloudSimRegistry> agentSims = new HashMap<>();

    /**
     * Per-device SIM state keyed by device id; a later sync for the same id replaces the earlier
     * entry.
     */
    private Map<String, DeviceSims> simDevices = new ConcurrentHashMap<>();

    public SimCardRegistry() {
        lock = new ReentrantReadWriteLock();
    }

    public void syncAllAgents() {
        Stream<CloudSimRegistry> stream = agentSims.values().stream();
        if (agentSims.size() > 2) {
            stream.parallel();
        }
        stream.forEach(this::syncAgent);
    }

    /**
     * Computes the free SIM list once per agent and passes that same list to every terminal device
     * of that agent.
     */
    private void syncAgent(CloudSimRegistry agent) {
        List<CloudServerMssbTerminal> terminals = getTerminals(agent.getServerName());
        List<CloudServerSim> freeSims = findFreeSims(agent, terminals);
        terminals.forEach(terminal -> {
            addTerminalDevice(terminal, freeSims, agent.getServerName());
        });
    }

    private List<CloudServerMssbTerminal> getTerminals(String agentName) {
        // While the controller is not ready an empty list is returned, so syncAgent records no
        // devices for that agent in this pass.
        return CloudServerController.CONTROLLER.isReady() ?
                CloudServerController.CONTROLLER.getMssbTerminals(agentName) :
                new ArrayList<>();
    }

    /**
     * Example: terminal A unavailable with SIM 7, terminal B available with SIM 9, agent SIMs 7, 9
     * and 11; activeSims is {7}, so 9 and 11 are returned. A SIM held by an available terminal
     * still counts as free.
     */
    private List<CloudServerSim> findFreeSims(CloudSimRegistry agent, List<CloudServerMssbTerminal> terminals) {
        // SIM cards held by unavailable terminals are considered in use
        Set<Long> activeSims = terminals.stream()
                .filter(unavailableTerminal)
                .map(CloudServerMssbTerminal::getSimCardId)
                .collect(Collectors.toSet());
        return agent.getSimsById().values().stream()
                .filter(notInUse(activeSims))
                .collect(Collectors.toList());
    }

    /**
     * Builds a new DeviceSims per terminal, so a SIM assigned to an earlier entry for the same
     * device id is lost when the entry is replaced.
     */
    private void addTerminalDevice(CloudServerMssbTerminal terminal, List<CloudServerSim> freeSims, String cloudServerName) {
        DeviceSims device = new DeviceSims(terminal.getDeviceUdid(), cloudServerName, freeSims);
        // -1 marks a terminal without a SIM, and the device then gets no assigned SIM; findSimCard
        // runs before the write lock is taken and may return null.
        if (terminal.getSimCardId() != -1) {
            device.setSim(findSimCard(cloudServerName, terminal.getSimCardId()));
        }
        try {
            lock.writeLock().lock();
            simDevices.put(device.getDeviceID(), device);
        } catch (Exception e) {
            _log.error("Failed to add cloud server SimCard device");
        } finally {
            lock.writeLock().unlock();
        }
    }

    private Predicate<CloudServerSim> notInUse(Set<Long> activeSims) {
        return sim -> !activeSims.contains(sim.getId());
    }

    /**
     * An unknown server name makes agentSims.get return null; the resulting exception is logged
     * and null is returned.
     */
    private CloudServerSim findSimCard(String cloudServerName, Long simCard) {
        try {
            lock.readLock().lock();
            return agentSims.get(cloudServerName).findSimById(simCard);
        } catch (Exception e) {
            _log.error("Failed to retrieve SimCard card");
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns null both for an unknown device id (getDevice yields null and the call on it throws)
     * and for a device without a SIM.
     */
    public CloudServerSim getDeviceSim(String deviceID) {
        try {
            return getDevice(deviceID).getSim();
        } catch (Exception e) {
            return null;
        }
    }

    public DeviceSims getDevice(String deviceID) {
        try {
            lock.readLock().lock();
            return simDevices.get(deviceID);
        } catch (Exception e) {
            _log.error("Failed to get cloudServerSimCardDevice");
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Turns device ids of the form host:port into agent hosts: "agentA:7100" becomes "agentA", ids
     * without a colon are dropped and repeated hosts collapse into one set entry. Any exception
     * yields an empty set.
     */
    private Set<String> getAgentIps() {
        try {
            lock.readLock().lock();
            return CloudServerCache.CACHE.getDeviceIds().stream()
                    .filter(ip -> ip.contains(":"))
                    .map(ip -> ip.split(":")[0])
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            _log.error("failed to retrieve cloud agents ip");
            return new HashSet<>();
        } finally {
            lock.readLock().unlock();
        }
    }

    public void refreshAgentSims() {
        Set<String> agentIps = getAgentIps();
        try {
            lock.writeLock().lock();
            Stream<String> agentIpStream = agentIps.stream();
            if (agentIps.size() > 2) {
                agentIpStream.parallel();
            }
            // The map is fully built before it is assigned, so if fetching or collecting throws,
            // the error is logged and the previous agentSims stays in place; toMap throws if two
            // registries share a server name.
            agentSims = agentIpStream
                    .map(this::createAgentSims)
                    .collect(toAgentMap());
        } catch (Exception e) {
            _log.error("failed to poll cloud server agents SimCard");
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Uses the device's getDeviceName value as the agentSims key and lists every SIM of that
     * registry; an unknown device or key throws inside the try and gives null.
     */
    public List<CloudServerSim> getSimCardsForDevice(String deviceId) {
        try {
            lock.readLock().lock();
            String serverName = simDevices.get(deviceId).getDeviceName();
            return agentSims.get(serverName).listSims();
        } catch (Exception e) {
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the SIM list stored on the device at sync time, or null for an unknown device.
     */
    public List<CloudServerSim> getDeviceSims(String deviceId) {
        try {
            lock.readLock().lock();
            return simDevices.get(deviceId).getSims();
        } catch (Exception e) {
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The simId value is matched with findSimByName, not findSimById; null comes back for an
     * unknown device, an unknown agent or any failure.
     */
    public CloudServerSim findSimCardById(String deviceId, String simId) {
        try {
            lock.readLock().lock();
            String serverName = simDevices.get(deviceId).getDeviceName();
            return agentSims.get(serverName).findSimByName(simId);
        } catch (Exception e) {
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Keys each registry by its server name, the key that findSimCard and syncAgent look up.
     */
    private Collector<CloudSimRegistry, ?, Map<String, CloudSimRegistry>> toAgentMap() {
        return Collectors.toMap(CloudSimRegistry::getServerName, agent -> agent);
    }

    private CloudSimRegistry createAgentSims(String agentId) {
        return new CloudSimRegistry(agentId, fetchSimCardsForAgent(agentId));
    }

    /**
     * Falls back to an empty SIM list while the controller is not ready, so the agent is still
     * registered but offers no SIMs.
     */
    private List<CloudServerSim> fetchSimCardsForAgent(String agentId) {
        return CloudServerController.CONTROLLER.isReady()
                ? CloudServerController.CONTROLLER.getAllSimCardForAgent(agentId) : new ArrayList<>();
    }

}
