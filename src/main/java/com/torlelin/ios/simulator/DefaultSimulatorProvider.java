/*
 * Empty implementation of SimulatorCallback that declares no members of its own.
 */
package com.torlelin.ios.simulator;

public class DefaultSimulatorProvider implements SimulatorCallback {
}
