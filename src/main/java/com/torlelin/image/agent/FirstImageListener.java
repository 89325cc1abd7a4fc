package com.torlelin.image.agent;

import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.FrameListener;

/**
 * Flips received[0] once the opened device sends its first frame; openDevice polls the flag.
 */
class FirstImageListener implements FrameListener {
    /**
     * A one-element array shared with openDevice, so this listener can set a flag the caller
     * polls.
     */
    private final boolean[] received;

    FirstImageListener(Controller controller, boolean[] received) {
        this.received = received;
    }

    @Override
    public void onFrame(DeviceFrame df) {
        // A frame without an image does not count as the first image.
        if (df != null && df.getImage() != null) {
            received[0] = true;
        }
    }
}
