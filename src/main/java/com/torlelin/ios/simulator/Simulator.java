/*
 * A simulated device built from parsed simulator and runtime info, keeping its name, runtime
 * version, state and UDID as serial number. It also hands out local port bridges. obtainLocalPort
 * looks for an existing OLD_UI bridge for this UDID in a static registry shared by all instances;
 * if there is none, it reserves two ports and registers OLD_UI and UI bridges for them. getBridge
 * reads the same registry and logs when nothing is found.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.Architecture;
import com.torlelin.device.Device2;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.ios.simulator.json.ParsedSimInfo;
import com.torlelin.ios.simulator.json.ParsedSimRuntime;
import com.torlelin.logging.LambdaLogger;
import com.torlelin.utils.Lazy;
import com.torlelin.utils.PortUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class Simulator extends Device2 {
    private static final Lazy<LambdaLogger> lazyLogger;
    /**
     * Keyed by UDID and port kind, so each simulator holds at most one bridge per kind; every
     * access synchronizes on this map.
     */
    private static final Map<Pair<String, Port>, SimulatorBridge> bridges;

    static {
        lazyLogger = Lazy.of(() -> LambdaLogger.getLogger(Simulator.class));
        bridges = new HashMap<>();
    }

    public final String name;
    public final String version;
    public ParsedSimRuntime runtime;
    public final String status;
    public String ownerName;
    public Set<Architecture> architectures;
    public String modelIdentifier;
    public ScreenBounds screenLayout;

    public Simulator(ParsedSimInfo sim, ParsedSimRuntime runtime) {
        super();
        this.name = sim.name;
        this.version = sim.runtimeVersion;
        this.serialNumber = sim.udid;
        this.status = sim.state;
        this.runtime = runtime;
    }

    @Override
    public String toString() {
        return this.name + ", iOS version: " + this.version + ", UDID: [" + this.serialNumber + "], status: " + this.status;
    }


    public int obtainLocalPort() {
        // Looked up without a warning, since a missing bridge here only means new ones are created
        // below.
        Port port = findBridge(Port.OLD_UI, false);
        if (port != null) {
            return port.getPort();
        } else {
            int[] ports = PortUtil.findConsecutivePorts(0, 2);
            if (ports == null) {
                lazyLogger.get().error("Could not find two sequent vacant local ports to communicate with instrumentation");
                // -1 tells the caller no ports could be reserved.
                return -1;
            } else {
                // ports[0] backs the OLD_UI bridge and ports[1] the UI bridge. A later call finds
                // the OLD_UI bridge and returns the same port.
                SimulatorBridge bridge0 = new SimulatorBridge(this, ports[0], Port.OLD_UI);
                SimulatorBridge bridge1 = new SimulatorBridge(this, ports[1], Port.UI);
                synchronized (bridges) {
                    bridge0.register(bridges);
                    bridge1.register(bridges);
                }

                return ports[0];
            }
        }
    }

    

    public Port getBridge(Port type) {
        return this.findBridge(type, true);
    }

    private Port findBridge(Port type, boolean warn) {
        SimulatorBridge result;
        synchronized (bridges) {
            result = bridges.get(Pair.of(this.serialNumber, type));
        }

        // A missing bridge is logged only when warn is set, and null is returned either way.
        if (result == null && warn) {
            lazyLogger.get().errorLazy(() -> "Could not find a BridgeType which corresponds to " + type
                    + " for simulator udid=" + serialNumber);
        }

        return result;
    }

}
