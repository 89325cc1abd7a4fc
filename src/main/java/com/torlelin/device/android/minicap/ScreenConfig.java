/*
 * Screen-capture settings for sessions: request durations for display, orientation, rotation,
 * capture and encoding, plus image scale, streaming and frozen flags and a timeout lookup.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.concurrent.Duration;

public interface ScreenConfig {

    Duration getDisplayRequest();

    public Duration getPortraitRequest();

    public Duration getLandscapeRequest();

    public Duration getRotationRequest();

    Duration getCaptureRequest();

    public Duration getEncodeRequest();

    double getImageScale();

    boolean isStreaming();

    long getTimeoutNanos(long defaultTimeoutNanos);

    boolean isFrozen();
}
