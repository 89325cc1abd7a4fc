/*
 * Singleton that tracks the selected app and keeps one Capabilities object per app, created
 * through CapabilitiesFactory on first selection. applicationSelected is the entry point: it
 * records the app, picks or creates its capabilities, pushes them with an enabled flag to the
 * single CapabilitiesListener, then notifies every registered AppConfigurator. updateCapability
 * edits the selected app's stored values and notifies again. getReports turns the current device,
 * the selected app and its capabilities into an ordered command list. setDevice and setListener
 * must be called before applicationSelected, because it dereferences both.
 */
package com.torlelin.image.agent.appium;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceSupplier;
import com.torlelin.device.DeviceType;
import com.torlelin.imagestudio.app.AppConfigurator;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.AppSelectionListener;
import com.torlelin.imagestudio.command.Command2;
import com.torlelin.imagestudio.command.CommandFactory;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public enum CapabilityManager implements AppSelectionListener {
    MANAGER;

    private final Logger log = Logger.getLogger(CapabilityManager.class);
    /**
     * Holds the app from the latest applicationSelected call, which may be null.
     */
    private AtomicReference<AppPackage> selectedApp  = new AtomicReference<>();
    private CapabilitiesListener listener;
    private DeviceSupplier device;
    /**
     * Entries are added only by applicationSelected, and only when both an app and a device are
     * present. The defaults created in other cases are not stored, so later lookups for those apps
     * return null.
     */
    private Map<AppPackage, Capabilities> capabilitiesByApp;
    /**
     * CopyOnWriteArraySet ignores duplicate registrations and lets notifyListeners iterate while
     * configurators are being added.
     */
    private Set<AppConfigurator> listeners = new CopyOnWriteArraySet<>();

    CapabilityManager() {
        this.capabilitiesByApp = new HashMap<>();
    }

    public void setListener(CapabilitiesListener listener) { this.listener = listener; }

    public void setDevice(DeviceSupplier device) { this.device = device; }

    public DeviceSupplier getDeviceSelector() { return device; }

    public void addListener(AppConfigurator appConfigurator) { this.listeners.add(appConfigurator);}

    /**
     * Configurators receive null capabilities when the selected app has no stored entry, for
     * example after it was selected with no device.
     */
    public void notifyListeners(){
        AppPackage app = selectedApp.get();
        Capabilities capabilities = capabilitiesByApp.get(app);
        listeners.forEach(appConfigurator -> appConfigurator.onAppConfigured(app, capabilities));
    }

    public boolean isCapabilityEnabled(AppPackage app, CapabilityKey capabilityKey) {
        if(app == null || capabilityKey == null){
            return false;
        }
        Object o = getCapability(app, capabilityKey);
        // Any non-null value is judged by its string form. Boolean.TRUE and the string "true" in
        // any letter case both count as enabled, and every other value gives false.
        return o == null ? false : Boolean.parseBoolean(o.toString());
    }

    public Object getCapability(AppPackage app, CapabilityKey capabilityKey) {
        if(app == null || capabilityKey == null || capabilitiesByApp.get(app) == null){
            return null;
        }
        return capabilitiesByApp.get(app).getValue(capabilityKey);
    }

    @Override
    public void applicationSelected(AppPackage app) {
        selectedApp.set(app);
        Capabilities capabilities;
        // With no app or no device, a fresh NO_APP default is built on each call and is not
        // cached.
        if(app == null || device.getDevice() == null) {
            capabilities = CapabilitiesFactory.createDefaultCapabilities();
        } else {
            if (capabilitiesByApp.containsKey(app)) {
                capabilities = capabilitiesByApp.get(app);
            } else {
                capabilities = CapabilitiesFactory.createCapabilities(app);
                capabilitiesByApp.put(app, capabilities);
            }
        }
        // disabled for an emulator of the ios_app device type
        boolean isEnabled = true;
        // isEnabled becomes false only for an emulator whose device type is IOS_APP. With no
        // device it stays true.
        if(device.getDevice() != null) {
            isEnabled = !(device.getDevice().isEmulator() &&
                    device.getDevice().getDeviceType() == DeviceType.IOS_APP);
        }
        listener.applyCapabilities(capabilities, isEnabled);
        notifyListeners();
    }

    /**
     * Changes only the selected app's cached capabilities. If that app has no cached entry, the
     * change is dropped with a warning and no one is notified.
     */
    public void updateCapability(CapabilityKey capabilityKey, Object value){
        Capabilities capabilities = capabilitiesByApp.get(selectedApp.get());
        if(capabilities != null){
            capabilities.setValue(capabilityKey, value);
            notifyListeners();
        }
        else{
            log.warn("Update capabilities failed, no capabilities found.");
        }
    }
    /**
     * Builds the commands in reverse run order: launch, then the command created when INSTALL is
     * set, then set-device. Nulls for steps that don't apply are filtered out. For example, an APP
     * with INSTALL true yields [launch, install, setDevice], which getReports reverses so
     * set-device runs first and launch last.
     */
    private List<Command2> collectReports(Device device, AppPackage app, Capabilities capabilities) {

        // Without a device, no commands are produced at all, not even set-device.
        if (device == null) return Collections.emptyList();
        Command2 lastCommand = null;
        Command2 beforeLastCommand = null;
        Command2 setDeviceCommand = CommandFactory.getInstance()
                .setDevice(device.getDeviceInfo().toString());

        if (app != null && capabilities != null) {
            // No launch command is created for NO_APP. BROWSER and APP both get one.
            if (capabilities.getAppKind() != AppKind.NO_APP) {
                lastCommand = CommandFactory.getInstance()
                        .createLaunchStopIfRunning(LaunchCapabilities.getLaunchValue(app, capabilities),
                                LaunchCapabilities.isInstrumented(capabilities),
                                true);
            }
            if (LaunchCapabilities.isInstall(capabilities)) {
                beforeLastCommand = CommandFactory.getInstance()
                        .createNotImplemented(app.toString(),
                                LaunchCapabilities.isInstrumented(capabilities),
                                LaunchCapabilities.isNoReset(capabilities));
            }

        }
        return Arrays.asList(lastCommand, beforeLastCommand, setDeviceCommand).
                stream().filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public AppPackage getSelectedApp() { return selectedApp.get(); }

    public List<Command2> getReports(Capabilities cp) {
        Device currentDevice = device.getDevice();
        AppPackage app = selectedApp.get();
        // A null argument falls back to the selected app's cached capabilities, which may
        // themselves be null. In that case only the set-device command is returned.
        cp = cp == null ? capabilitiesByApp.get(app) : cp;
        return Lists.reverse(collectReports(currentDevice, app, cp));
    }

    /**
     * Returns false when nothing is cached for the selected app, even if a browser was selected
     * while no device was present.
     */
    public boolean isBrowserSelected() {
        AppPackage app = selectedApp.get();
        Capabilities capabilities = capabilitiesByApp.get(app);
        return capabilities != null && capabilities.getAppKind() == AppKind.BROWSER;
    }
}
