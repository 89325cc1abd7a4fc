/*
 * Keeps one stream object per device serial. It is built on first request as a SimulatorLogStream
 * or a DeviceLogStream, depending on the simulator flag, and initialised before it is stored. All
 * access goes through the static synchronized methods.
 */
package com.torlelin.device.ios;

import java.util.HashMap;
import java.util.Map;

public abstract class ScreenClientRegistry {
    private static final Map<String, ScreenClientRegistry> registry = new HashMap<>();

    protected abstract void init();

    public abstract Object getStream();

    protected abstract boolean close();

    public static synchronized ScreenClientRegistry getInstance(String serial, boolean simulator) {
        if (!registry.containsKey(serial)) {
            ScreenClientRegistry o = simulator ? new SimulatorLogStream(serial) : new DeviceLogStream(serial);
            o.init();
            registry.put(serial, o);
        }
        return registry.get(serial);
    }

    public static synchronized void release(String serial) {
        if (registry.containsKey(serial)) {
            // The entry stays registered when close returns false, so a later getInstance returns
            // the same object.
            if (registry.get(serial).close()) {
                registry.remove(serial);
            }
        }
    }
}
