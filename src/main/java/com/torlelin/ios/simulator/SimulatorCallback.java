/*
 * Marker interface with no methods.
 */
package com.torlelin.ios.simulator;

public interface SimulatorCallback {
}
