/*
 * Builds a sorted list of device records from cloud device infos, marks which devices changed
 * their admin release time, counts online devices and estimates each agent's latency. The
 * four-argument constructor runs initialize(), where order matters: computeChangedIds() compares
 * the new infos with the previous deviceInfos before setDeviceInfos() replaces them, and
 * countOnline() reads the list set just before it. On a new instance, deviceInfos starts empty, so
 * no device counts as changed. SIM lookups go to SimCardRegistry only when includeSims was true;
 * otherwise they return null.
 */
package com.torlelin.image.agent.cloudcache;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.image.agent.cloud.DeviceRecord;
import com.torlelin.utils.Resources;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class DeviceListManager {
    private List<DeviceRecord> devices;
    /**
     * Ids whose admin release time differs from the previous snapshot; the set is rebuilt by each
     * computeChangedIds() call.
     */
    private Set<String> changedDeviceIds;
    private Map<String, CloudServerDeviceInfo> deviceInfos;
    /**
     * Maps agent name to estimated one-way latency in ms; getAgentNames() copies its key set.
     */
    private Map<String, Integer> agentLatencies;
    private int onlineCount = 0;
    private SimCardRegistry simManager = null;

    public DeviceListManager(boolean includeSims) {
        this.devices = new ArrayList<>();
        this.changedDeviceIds = new HashSet<>();
        this.agentLatencies = new HashMap<>();
        this.deviceInfos = new HashMap<>();

        if (includeSims) {
            this.simManager = new SimCardRegistry();
        }
    }

    public DeviceListManager(Set<CloudServerDeviceInfo> infos, String serverName, boolean measureLatency, boolean includeSims) {
        this(includeSims);
        initialize(infos, serverName, measureLatency);
    }

    private void initialize(Set<CloudServerDeviceInfo> infos, String serverName, boolean measureLatency) {
        Map<String, CloudServerDeviceInfo> deviceMap = DeviceUtils.mapByDeviceId(infos);
        List<DeviceRecord> deviceList = DeviceUtils.toDeviceRecords(infos, serverName);
        // Runs before sorting and sets each record's index; with measureLatency false, it writes
        // into the existing agentLatencies map instead of a new one.
        Map<String, Integer> measurements = measureLatencies(deviceList, measureLatency);
        sortDevices(deviceList);
        setDevices(deviceList);
        // Must come before setDeviceInfos(), because the changed check reads the old
        // this.deviceInfos.
        computeChangedIds(deviceMap);
        setDeviceInfos(deviceMap);
        setOnlineCount(countOnline());

        // Only a fresh map needs storing; without measuring, the results already went into the
        // current map in place.
        if (measureLatency) {
            setAgentLatencies(measurements);
        }
    }

    public Map<String, CloudServerDeviceInfo> getDeviceInfos() {
        return this.deviceInfos;
    }

    public void setDeviceInfos(Map<String, CloudServerDeviceInfo> deviceInfos) {
        this.deviceInfos = deviceInfos;
    }

    public void computeChangedIds(Map<String, CloudServerDeviceInfo> deviceInfos) {
        this.changedDeviceIds = deviceInfos.entrySet().stream()
                .filter(changedEntryFilter())
                .map(entry -> entry.getKey())
                .collect(Collectors.toSet());
    }

    public List<DeviceRecord> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceRecord> devices) {
        this.devices = devices;
    }

    private Predicate<Map.Entry<String, CloudServerDeviceInfo>> changedEntryFilter() {
        // The validity check runs first, so the comparison never dereferences a missing entry; ids
        // missing from the previous snapshot never count as changed, while a previous release time
        // of null does.
        return entry -> hasValidRelease(entry) && hasAdminReleaseChanged(entry);
    }

    private boolean hasAdminReleaseChanged(Map.Entry<String, CloudServerDeviceInfo> entry) {
        return !entry.getValue().getAdminReleaseTime().equals(this.deviceInfos.get(entry.getKey()).getAdminReleaseTime());
    }

    private boolean hasValidRelease(Map.Entry<String, CloudServerDeviceInfo> entry) {
        return entry.getValue() != null && this.deviceInfos.get(entry.getKey()) != null && entry.getValue().getAdminReleaseTime() != null;
    }

    public int getOnlineCount() {
        return onlineCount;
    }

    public void setOnlineCount(int onlineCount) {
        this.onlineCount = onlineCount;
    }

    public Map<String, Integer> getAgentLatencies() {
        return agentLatencies;
    }

    public void setAgentLatencies(Map<String, Integer> agentLatencies) {
        this.agentLatencies = agentLatencies;
    }

    public boolean isChangedDevice(String deviceId) {
        return this.changedDeviceIds != null && this.changedDeviceIds.contains(deviceId);
    }

    private void sortDevices(List<DeviceRecord> devices) {
        // The comparator looks up the local host name on each comparison.
        Collections.sort(devices, (dev1, dev2) -> this.compareDevices(dev1, dev2));
    }

    public DeviceRecord findDeviceById(String deviceId) {
        // Linear scan; returns null when no record has that id.
        return this.devices.stream().filter(dev -> dev.getDeviceId().equals(deviceId)).findFirst().orElse(null);
    }

    public Set<String> getAgentNames() {
        return this.agentLatencies.keySet().stream().collect(Collectors.toSet());
    }

    public void startSims() {
        if (this.simManager != null) {
            this.simManager.syncAllAgents();
        }
    }

    public void stopSims() {
        if (this.simManager != null) {
            this.simManager.refreshAgentSims();
        }
    }

    public CloudServerSim findSim(String simId) {
        if (this.simManager != null) {
            return this.simManager.getDeviceSim(simId);
        }
        return null;
    }

    public List<CloudServerSim> findSims(String agentName) {
        if (this.simManager != null) {
            return this.simManager.getSimCardsForDevice(agentName);
        }
        return null;
    }

    public List<CloudServerSim> findSimsFor(String deviceId) {
        if (this.simManager != null) {
            return this.simManager.getDeviceSims(deviceId);
        }
        return null;
    }

    public CloudServerSim findSimByPair(String simName, String deviceId) {
        if (this.simManager != null) {
            return this.simManager.findSimCardById(simName, deviceId);
        }
        return null;
    }

    private int countOnline() {
        List<DeviceRecord> devices = getDevices();
        if (devices == null) {
            return 0;
        }
        return (int) devices.stream().filter(entry -> isOnline(entry)).count();
    }

    private boolean isOnline(DeviceRecord entry) {
        // A device counts as online when its status contains the localized online string.
        return entry.getDeviceStatus().contains(Resources.getString("remoteDevice.Online.status"));
    }

    // Devices owned by this host and the current user sort first
    private int compareDevices(DeviceRecord dev1, DeviceRecord dev2) {
        String host;
        boolean ownedByHere1 = false;
        boolean ownedByHere2 = false;
        try {
            host = InetAddress.getLocalHost().getHostName();
            ownedByHere1 = isOwnedByHere(dev1, host);
            ownedByHere2 = isOwnedByHere(dev2, host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        if (ownedByHere1 && ownedByHere2) {
            return getDisplayName(dev1).compareToIgnoreCase(getDisplayName(dev2));
        } else if (ownedByHere1) {
            return -1;
        } else if (ownedByHere2) {
            return 1;
        }

        return compareByOwnership(dev1, dev2);
    }

    private int compareByOwnership(DeviceRecord dev1, DeviceRecord dev2) {
        int ownedByUser1 = getOwnerUsername(dev1) != null ? 1 : 0;
        int ownedByUser2 = getOwnerUsername(dev2) != null ? 1 : 0;
        if ((ownedByUser1 == 0 && ownedByUser2 == 0) || (ownedByUser1 != 0 && ownedByUser2 != 0)) {
            return getDisplayName(dev1).compareToIgnoreCase(getDisplayName(dev2));
        }
        // For example, if dev1 has an owner and dev2 has none, the result is 1, so dev1 sorts
        // after dev2.
        return ownedByUser1 != 0 ? 1 : -1;
    }

    private boolean isOwnedByHere(DeviceRecord dev, String localhost) {
        boolean isOwnedByHere = false;
        try {
            // A null owner host, owner username or user info throws NullPointerException, which is
            // caught so the device is not counted as owned here.
            isOwnedByHere = getOwnerHost(dev).equals(localhost) && getOwnerUsername(dev).equals(CloudServerCache.CACHE.getUserInfo().getUsername());
        } catch (NullPointerException e) {
        }
        return isOwnedByHere;
    }

    private String getOwnerUsername(DeviceRecord dev) {
        return dev.getServerInfo().getOwnerUsername();
    }

    private String getOwnerHost(DeviceRecord dev) {
        return dev.getServerInfo().getOwnerHost();
    }

    private String getDisplayName(DeviceRecord dev) {
        String deviceName = dev.getDeviceName();
        // When the device name is only its id, the server description is used instead.
        if (deviceName.equals(dev.getDeviceId())) {
            deviceName = dev.getServerInfo().getDescription();
        }
        return deviceName;
    }

    public Map<String, Integer> measureLatencies(List<DeviceRecord> deviceInfos, boolean initialize) {
        // With initialize false, the existing latency map is updated in place, so its earlier
        // entries are reused.
        Map<String, Integer> measurements = (initialize) ? new HashMap<>() : getAgentLatencies();
        // Shared by every entry in this call; it is passed to updateFromCloudCandidates(), and
        // each newly measured agent name is added to it.
        Set<String> progressSet = new HashSet<>();
        deviceInfos.forEach(entry -> measureLatency(entry, measurements, progressSet));
        return measurements;
    }

    private void measureLatency(DeviceRecord entry, Map<String, Integer> measurements, Set<String> progressSet) {
        if (isNotOffline(entry)) {
            entry.getDevice().updateFromCloudCandidates(entry.getServerInfo(), progressSet);
            try {
                String agentName = entry.getAgentName();
                boolean secured = entry.getServerInfo().isSecured();
                Set<String> seenAgents = measurements.keySet();
                // Each agent is timed once per call; later devices on the same agent get the
                // stored value as their index.
                if (seenAgents.contains(agentName)) {
                    entry.setIndex(measurements.get(agentName));
                } else {
                    AgentRegistry.getInstance().connectAgent(agentName, secured);
                    AgentConnection agent = AgentRegistry.getInstance().agentFor(agentName);
                    if (agent == null) {
                        // No result is stored, so a later device on the same agent tries to
                        // connect again.
                        return;
                    }
                    // one-way latency estimate: half the round trip of a version request
                    long requestTimeNs = System.nanoTime();
                    agent.getService().getVersion();
                    // Half the round trip; for example, a round trip of 8,000,000 ns gives
                    // 4,000,000 ns, which is 4 ms.
                    long timeDiffNs = (System.nanoTime() - requestTimeNs) / 2;
                    int diffNanos = (int) timeDiffNs;
                    int latencyMillis = (int) TimeUnit.NANOSECONDS.toMillis(diffNanos);
                    measurements.put(agentName, latencyMillis);
                    entry.setIndex(latencyMillis);
                    progressSet.add(agentName);
                }
            } catch (Exception e) {
            }
        }
    }

    private boolean isNotOffline(DeviceRecord entry) {
        // Exact comparison with lowercase "offline", unlike isOnline(), which checks whether the
        // status contains a localized string.
        return !entry.getDeviceStatus().equals("offline");
    }
}
