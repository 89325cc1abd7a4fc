/*
 * Starts a test runner on a simulator within timeoutMs, using the given listen, ping and test
 * ports.
 */
package com.torlelin.ios.simulator;

public interface RunnerLauncher {

    SimulatorRunner launch(Simulator simulator, long timeoutMs, int listenPort, int pingPort, int testPort);

}
