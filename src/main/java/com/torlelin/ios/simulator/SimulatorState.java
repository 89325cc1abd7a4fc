/*
 * Lifecycle states of a simulator, plus UNKOWN for a state that is not known.
 */
package com.torlelin.ios.simulator;

public enum SimulatorState {

	SHUTDOWN, BOOTING, BOOTED, SHUTTING_DOWN, UNKOWN

}
