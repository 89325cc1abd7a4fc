/*
 * Holds the state of one minicap session for a device serial. A session built from an old one
 * shares the old one's lastTimes map and counter objects and keeps its index offset, port
 * forwarder, formatter and IDevice. The refresher list always starts empty, and title, names and
 * rotation start fresh. Rotation and serial are read and changed under the session's lock.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.StringFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

class MinicapSession {
    final MinicapManager parent;
    final Map<ScreenDrawListener, Long> lastTimes;
    final AtomicLong counter;
    Collection<RefreshEntry> refreshers;
    PortForwarder deviceControl;
    StringFormatter formatter;
    IDevice iDevice;
    String title;
    List<String> names;
    int indexOffset;
    private Orientation rotation = Orientation.AUTO_ROTATE;
    private String serial;

    MinicapSession(MinicapManager manager, String newSerial, MinicapSession old) {
        parent = manager;
        serial = newSerial;
        if (old == null) {
            lastTimes = new HashMap<>();
            // A long counter that starts at Integer.MAX_VALUE.
            counter = new AtomicLong(Integer.MAX_VALUE);
            indexOffset = 0;
            deviceControl = null;
            formatter = null;
            iDevice = null;
        } else {
            lastTimes = old.lastTimes;
            counter = old.counter;
            indexOffset = old.indexOffset;
            deviceControl = old.deviceControl;
            formatter = old.formatter;
            iDevice = old.iDevice;
        }
        refreshers = new ArrayList<>();
    }

    public synchronized void setRotation(Orientation angle) {
        rotation = angle;
        // The serial is passed through MinicapSetup.swapDimensions on every call, whatever the
        // angle.
        serial = MinicapSetup.swapDimensions(serial);
    }

    public synchronized Orientation getRotation() {
        return rotation;
    }

    public synchronized String getSerial() {
        return serial;
    }
}
