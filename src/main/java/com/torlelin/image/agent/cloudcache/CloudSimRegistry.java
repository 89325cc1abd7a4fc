/*
 * Holds one server name and that server's SIMs, indexed by id once in the constructor. Lookups by
 * id read the map directly, while lookups by name and listing scan the map's values.
 */
package com.torlelin.image.agent.cloudcache;

import com.torlelin.cloudserver.api.CloudServerSim;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class CloudSimRegistry {

    private String serverName;
    private Map<Long, CloudServerSim> simsById;

    public CloudSimRegistry(String serverName, List<CloudServerSim> sims) {
        this.serverName = serverName;
        this.simsById = indexById(sims);
    }

    public String getServerName() {
        return this.serverName;
    }

    public Map<Long, CloudServerSim> getSimsById() {
        return this.simsById;
    }

    public CloudServerSim findSimByName(String simAlias) {
        // Scans the values in the map's iteration order and returns the first SIM with that name,
        // or null if none has it.
        return this.simsById.values().stream().filter(entry -> entry.getName().equals(simAlias)).findFirst().orElse(null);
    }

    public CloudServerSim findSimById(long simId) {
        return this.simsById.get(simId);
    }

    private Map<Long, CloudServerSim> indexById(List<CloudServerSim> sims) {
        // Collectors.toMap throws IllegalStateException if two SIMs share an id.
        return sims.stream().collect(Collectors.toMap(CloudServerSim::getId, entry -> entry));
    }

    public List<CloudServerSim> listSims() {
        // Builds a new list on each call, in the map's iteration order.
        return this.simsById.values().stream().collect(Collectors.toList());
    }

}
