package com.torlelin.image.agent;

import com.torlelin.device.ControlWindow;
import com.torlelin.device.Device;

/**
 * Brings the reflection window of the device the controller switched to into view (run on the
 * event thread).
 */
class ShowDeviceTask implements Runnable {
    private final Device device;

    ShowDeviceTask(Controller controller, Device device) {
        this.device = device;
    }

    @Override
    public void run() {
        ControlWindow window = device.getScreenState();
        // A device without a reflection window is left alone.
        if (window != null) {
            window.setVisible(true);
            // setVisible alone can leave the window behind others; toFront raises it.
            window.toFront();
        }
    }
}
