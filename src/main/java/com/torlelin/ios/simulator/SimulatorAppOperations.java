/*
 * App lifecycle operations on a simulator: install from a file, launch, stop, uninstall and list,
 * each taking extra environment values as a Map.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.ios.SimulatorApp;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface SimulatorAppOperations {

    SimulatorApp installApp(Simulator simulator, File appFile, Map customEnv);

    void launchApp(Simulator simulator, String bundleId, Map customEnv);

    void stopApp(Simulator simulator, String bundleId, Map customEnv);

    void uninstallApp(Simulator simulator, String bundleId, Map customEnv);

    List<SimulatorApp> listApps(Simulator sim, Map env);
}
