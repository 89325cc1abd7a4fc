package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.image.agent.DeviceFinder;
import com.torlelin.imagestudio.model.ProjectManager;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Enum singleton holding the table from command type to handler, built once when MANAGER is first
 * used.
 */
public enum OperationManager {
    MANAGER;

    private static Logger _log = Logger.getLogger(OperationManager.class);

    HashMap<String, Operation> handlers = new HashMap<>();

    OperationManager() {
        registerHandlers();
    }

    /**
     * Keys are case-sensitive and must match the "type" clients send. "screenControl" and "Launch"
     * are not upper case.
     */
    private void registerHandlers() {
        handlers.put("DUMP", new DumpOperation());
        handlers.put("TOUCH", new TouchOperation());
        handlers.put("KEY", new KeyEventOperation());
        handlers.put("ORIENTATION", new OrientationOperation());
        handlers.put("PINCH", new PinchOperation());
        handlers.put("screenControl", new ScreenCaptureOperation());
        handlers.put("SWIPE", new SwipeOperation());
        handlers.put("INIT", new InitDeviceOperation());
        handlers.put("UNIQUE", new UniqueXpathOperation());
        handlers.put("Launch", new LaunchOperation());
        handlers.put("REBOOT", new RebootOperation());
    }

    public String dispatch(String message, String type) {
        try {
            _log.debug("Executing node opearation type=" + type + " message=" + message);
            // For an unregistered type, get returns null and this throws NullPointerException,
            // which the dispatcher reports as a failed response.
            return handlers.get(type).operate(message);
        } finally {
            _log.debug("Finished node opearation type=" + type + " message=" + message);
        }
    }

    /**
     * Uses the configured headless device serial if one is set. Otherwise it uses any online
     * device, and which one is not fixed.
     */
    public static Device selectDevice() {
        String serial = ProjectManager.getInstance().getHeadlessDevice();
        if (serial != null && !serial.isEmpty()) {
            Device device = DeviceManager.getInstance().findDevice(serial);
            if (device == null) {
                _log.info("device for execution [" + serial + "] was not found in DEviceManager, trying to lock device.");
                // Tries to lock the device by its lower-cased serial, then looks it up again. If
                // it is still absent, the command fails.
                DeviceFinder.getInstance().findDevice("@serialnumber='" + serial.toLowerCase() + "'",
                        serial, "STAW");
                device = DeviceManager.getInstance().findDevice(serial);
                if (device == null) {
                    String message = "device for execution [" + serial + "] could not be located/locked.";
                    _log.error(message);
                    throw new RuntimeException(message);
                }
            }
            return device;
        } else {
            return DeviceManager.getInstance().getAllDevices().stream()
                    .filter(Device::isOnline)
                    .findAny().orElseThrow(() -> new RuntimeException("No device was found"));
        }
    }
}
