/*
 * Holds one ADB status reply: whether it was OKAY, plus diagnostic text.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

/**
 * Okay/fail response from ADB.
 */
class AdbReply {
    public AdbReply() {
        message = "";
    }
    public boolean okay;
    public String message;
}
