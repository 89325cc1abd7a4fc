package com.torlelin.device.android;

/**
 * Contract for turning screenshot streaming on or off and fetching one frame with a timeout.
 */
public interface ScreenFrameSource {
    void setScreenshotEnabled(boolean stream);

    ScreenFrame getFrame(long timeout);
}
