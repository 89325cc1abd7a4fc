/*
 * Supplies capture timings and flags for one AppConfiguration. Most durations are fixed; capture
 * and encode durations derive from the portrait value; the two boolean flags are read from the
 * configuration on each call.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.settings.DeviceSettings;
import com.torlelin.utils.concurrent.Duration;

class CaptureSettings implements DeviceSettings {
  final AppConfiguration configuration;

  CaptureSettings(AppConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public Duration getDisplayRequest() {
    return Duration.of(10L);
  }

  @Override
  public Duration getPortraitRequest() {
    return Duration.valueOf(10);
  }

  @Override
  public Duration getLandscapeRequest() {
    return Duration.of(500L);
  }

  @Override
  public double getImageScale() {
    return 1;
  }

  @Override
  public boolean isStreaming() {
    return configuration.getBoolean(ProjectProperty.TRACE_MINICAP);
  }

  /**
   * Returns a fifth of the given time, for example 1,000,000 gives 200,000. Integer division drops
   * any remainder.
   */
  @Override
  public long getTimeoutNanos(long nanos) {
    return nanos / 5;
  }

  @Override
  public Duration getRotationRequest() {
    return Duration.of(100L);
  }

  @Override
  public Duration getCaptureRequest() {
    // Capture uses the portrait duration.
    return getPortraitRequest();
  }

  @Override
  public Duration getEncodeRequest() {
    // Four times the capture duration, and so four times the portrait duration.
    return getCaptureRequest().multipliedBy(4);
  }

  @Override
  public boolean isFrozen() {
    return configuration.getBoolean(ProjectProperty.MINICAP_SEND_WHOLE_SCREENS);
  }
}
