package com.torlelin.device.ios;

/**
 * Describes the device screen and how its frames are requested and delivered.
 */
public interface ScreenSource {
    /**
     * @return the current refresh period in milliseconds.
     */
    long getRefreshPeriod();

    /**
     * Sent as one byte in the initial request, so only the low 8 bits reach the streamer.
     */
    int getScaleX();

    int getScaleY();

    byte getImageFormat();

    /**
     * Sent as a 4-byte value in the initial request.
     */
    int getRequestLength();

    /**
     * @return the serial-number of your device.
     */
    String getDeviceSerialNumber();

    void setFrameId(long frameId);

    /**
     * @return true if you want to receive the received bytes (pushBytes() will be
     * called passing the received frame), and false if you want to receive a decompressed image.
     */
    boolean isByteStreamMode();
}
