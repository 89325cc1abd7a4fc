/*
 * Contract for listing, booting and shutting down simulators and for checking the host
 * environment.
 */
package com.torlelin.ios.simulator;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface SimulatorManager {
    String getMinRuntimeVersion();

    boolean isSupported();

    List<Simulator> getSimulators();

    boolean boot(Simulator simulator, Map<String, String> environment, boolean bootInOther);

    boolean shutdown(Simulator simulator);

    /**
     * Upper-cases the argument before an exact comparison with each serial number, and returns
     * null when none matches.
     */
    default Simulator findBySerialNumber(String deviceName) {
        return getSimulators().stream().filter(s -> s.getSerialNumber().equals(deviceName.toUpperCase()))
                .findFirst().orElse(null);
    }

    Pair<Boolean, String> checkEnvironment();

}
