package com.torlelin.device.android;

/**
 * A message to the on-device screen server, sent as one JSON line: a frame acknowledgement
 * (screen_accept) or a command such as screen_mode.
 */
public class ScreenFeedback {
    /**
     * No getters: this object is only built to be written out.
     */
    private String type;
    private String value;

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
