/*
 * A Port standing in for a standard port kind on one simulator. It registers under its simulator's
 * UDID and kind so Simulator can find it.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.device.ios.usbmux.StandardPort;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

final class SimulatorBridge extends Port {
    private final StandardPort bridgeKind;
    final Simulator simulator;

    SimulatorBridge(Simulator simulator, int port, StandardPort bridgeKind) {
        super(port);
        this.simulator = simulator;
        this.bridgeKind = bridgeKind;
    }

    @Override
    public String name() {
        return this.bridgeKind.name() + "'s substitution in simulator udid=" + this.simulator.serialNumber;
    }

    @Override
    public boolean matches(StandardPort other) {
        // Compares by identity, so only the same StandardPort constant matches.
        return this.bridgeKind == other;
    }

    public void register(Map<Pair<String, Port>, SimulatorBridge> registry) {
        // Registering a second bridge of the same kind for the same UDID replaces the first.
        registry.put(Pair.of(this.simulator.serialNumber, this.bridgeKind), this);
    }
}
