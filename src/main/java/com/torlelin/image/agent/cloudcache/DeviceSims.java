/*
 * Holds a device's id and name, the SIM list it was built with (stored as the given reference, not
 * copied), and one separately assigned SIM that stays null until setSim is called.
 */
package com.torlelin.image.agent.cloudcache;

import com.torlelin.cloudserver.api.CloudServerSim;

import java.util.List;

class DeviceSims {
    private String deviceId;
    private String deviceName;
    private CloudServerSim sim = null;
    private List<CloudServerSim> sims;

    public DeviceSims(String deviceId, String deviceName, List<CloudServerSim> sims) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.sims = sims;
    }

    public String getDeviceID() {
        return deviceId;
    }

    public CloudServerSim getSim() {
        return sim;
    }

    public void setSim(CloudServerSim sim) {
        this.sim = sim;
    }

    public List<CloudServerSim> getSims() {
        return sims;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
