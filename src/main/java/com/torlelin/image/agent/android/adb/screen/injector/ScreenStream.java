package com.torlelin.image.agent.android.adb.screen.injector;

import java.awt.image.BufferedImage;

/**
 * Abstracts screen-streaming procedure. Implementations would either utilize DeviceController of
 * minicap for local streaming or remote minicap client for remote connected devices (cloud mode)
 */
public interface ScreenStream {
  /**
   * instantiates screen stream for device
   * @param quality screen quality
   * @param timeMillisBetweenFrames number of milisseconds between frames
   */
  void setScreenParams(final int quality, final int timeMillisBetweenFrames);

  /**
   * sets number of milisseconds between frames
   * @param timeMillisBetweenFrames number of milisseconds between frames
   */
  void setRefreshRate(final int timeMillisBetweenFrames);

  /**
   * set screen quality
   * @param quality screen quality
   */
  void setQuality(final int quality);

  /**
   * get current screen image
   * @return current screen image
   */
  BufferedImage getScreenImage();

  /**
   * stops screen stream and close all opened resources
   */
  void release();

  /**
   * checks if device screen is currently streaming
   * @return true if device is streaming, false otherwise
   */
  boolean isAlive();
}
