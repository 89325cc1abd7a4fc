/*
 * Keeps a process-wide map from "host:port" agent addresses to AgentConnection objects. When a
 * connection attempt fails, the map stores AgentConnection.DISCONNECTED as a marker, and lookups
 * turn that marker into null. connectAgent checks the map under the read lock, builds the
 * connection with no lock held, stores it under the write lock and then tells every listener.
 * checkNetworkProperties connects first and then measures three channel latencies on parallel
 * threads. The singleton is created eagerly and reached through getInstance.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.cloudagent.api.GlobalTrustConf;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.image.agent.cloud.DeviceRecord;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.NoOpHandler;
import com.torlelin.utils.ProgressMonitor2;
import com.torlelin.utils.ServiceFactory;
import com.torlelin.utils.VersionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class AgentRegistry {

    private static Logger log = Log4jConfigurator.getLogger(AgentRegistry.class);

    public String checkNetworkProperties(DeviceRecord deviceRecord, ProgressMonitor2 progressHandle) {
        String agentName = deviceRecord.getAgentName();
        try {
            // Connection errors such as a malformed address are only logged; the lookup below then
            // yields null and the fixed failure text is returned.
            getInstance().connectAgent(agentName, deviceRecord.getServerInfo().isSecured());
        } catch (Exception e) {
            log.error("Cannot add remote agent: " + agentName, e);
        }
        if (progressHandle == null) {
            progressHandle = NoOpHandler.getInstance();
        }
        // Progress is sized at 4 units, and the three latency tasks report into this same handle.
        progressHandle.onSizeChanged(0, 4);
        String result = "Could not check network properties.";
        AgentConnection agent = getAgent(agentName);
        if (agent != null) {
            // Channels 0, 1 and 2 run on separate threads and are joined in order, so the total
            // wait is set by the slowest one.
            ChannelLatencyTask terminalLatency = new ChannelLatencyTask(agent, 0, progressHandle);
            ChannelLatencyTask batchLatency = new ChannelLatencyTask(agent, 1, progressHandle);
            ChannelLatencyTask bigDataLatency = new ChannelLatencyTask(agent, 2, progressHandle);
            terminalLatency.start();
            batchLatency.start();
            bigDataLatency.start();
            try {
                terminalLatency.join();
                batchLatency.join();
                bigDataLatency.join();
            } catch (InterruptedException interruption) {
            }
            // When the handle reports isAvailable, the cancellation text replaces the results;
            // otherwise the three results are joined one per line.
            if (progressHandle.isAvailable()) {
                result = "Operation cancelled by user";
            } else {
                result = terminalLatency.getResult() + "\n"
                        + batchLatency.getResult() + "\n"
                        + bigDataLatency.getResult();
            }
        }
        return result;
    }

    public boolean hasAgentVersion(String agentName, String version) {
        AgentConnection connection = findAgentIgnoreCase(agentName);
        // Lookup ignores case; a missing or disconnected agent gives false without any version
        // comparison.
        return (connection != null) && (VersionUtils.isSameVersion(connection.getAgentVersion(), version));
    }

    private static Logger _log = Logger.getLogger(AgentRegistry.class);
    /**
     * ConcurrentSkipListMap keeps keys sorted and lets getAgent and agentFor read without taking
     * the lock.
     */
    private Map<String, AgentConnection> agents;
    private Map<String, Long> agentFailureTimes;
    /**
     * Copy-on-write set, so notifyListeners iterates a snapshot and duplicate listeners are stored
     * once.
     */
    private Collection<AgentListener> listeners;
    /**
     * Non-fair lock; the read side guards the already-connected check and the case-insensitive
     * scan, and the write side guards storing a new connection.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock(false);

    private AgentRegistry() {
        agents = new ConcurrentSkipListMap<String, AgentConnection>();
        agentFailureTimes = new HashMap<String, Long>();
        listeners = new CopyOnWriteArraySet<AgentListener>();
    }

    private static AgentRegistry instance = new AgentRegistry();

    public static AgentRegistry getInstance() {
        return instance;
    }

    /**
     * Attempts to connect and register an agent for the given address if its not already connected
     */
    public void connectAgent(String agent, boolean secured) {
        lock.readLock().lock();
        try {
            AgentConnection connection = agents.get(agent);
            // Only a live connection skips reconnecting; a missing entry or the DISCONNECTED
            // marker leads to a new attempt, so a failed address is retried on every call.
            if (connection != null && connection != AgentConnection.DISCONNECTED) {
                return;
            }
        } finally {
            lock.readLock().unlock();
        }
        // Connecting happens outside the lock, so two callers for the same address may both
        // connect; the later put closes the earlier connection.
        connectAgentAt(agent, secured);
        // Listeners get null after a failed attempt, because getAgent hides the DISCONNECTED
        // marker.
        notifyListeners(agent, getAgent(agent));
    }

    private AgentConnection getAgent(String agent) {
        AgentConnection connection = agents.get(agent);
        if (connection == AgentConnection.DISCONNECTED) {
            return null;
        }
        return connection;
    }

    private void notifyListeners(String agent, AgentConnection connection) {
        for (AgentListener listener : listeners) {
            listener.onAgentChanged(agent, connection);
        }
    }

    private void connectAgentAt(String agent, boolean secured) {
        String address[] = agent.split(":");
        if (address.length != 2) {
            throw new IllegalArgumentException("The device host machine must be specified in form of <hostname/ip>:<port>");
        }
        int port = 0;
        try {
            port = Integer.parseInt(address[1]);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Could not parse port " + address[1]);
        }
        AgentConnection connection = AgentConnection.DISCONNECTED;
        try {
            // For a secured agent the host is trusted before any client is created.
            if (secured) {
                GlobalTrustConf.instance().addTrustedHost(address[0]);
            }
            // A short-lived client with a 30000 ms timeout checks that the agent answers
            // getVersion, and it is closed before the long-lived client is built.
            AgentManagementService testService = ServiceFactory.newInstance(AgentManagementClientFactory.create(address[0], port, 30000, secured));
            String version = testService.getVersion();
            _log.info("Added remote agent at " + agent + " version: " + version);
            AgentManagementClientFactory.closeClient(testService);

            AgentManagementService service = ServiceFactory.newInstance(AgentManagementClientFactory.create(address[0], port, secured));
            connection = new AgentConnection(service, address[0], port, secured);
        } catch (Throwable t) {
            _log.warn(t.getMessage(), t);
        }
        lock.writeLock().lock();
        try {
            if (connection == AgentConnection.DISCONNECTED) {
                agentFailureTimes.put(agent, System.currentTimeMillis());
            }
            AgentConnection old = agents.put(agent, connection);
            // A replaced live connection is closed so its client is released; the marker itself is
            // never closed.
            if (old != null && old != AgentConnection.DISCONNECTED) {
                old.close();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public AgentConnection agentFor(String agent) {
        return getAgent(agent);
    }

    public AgentConnection findAgentIgnoreCase(String agentName) {
        lock.readLock().lock();
        try {
            // Linear scan over sorted keys; if several keys differ only in case, the first in sort
            // order wins.
            for (String key : agents.keySet()) {
                if (key.equalsIgnoreCase(agentName)) {
                    return getAgent(key);
                }
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }
}
