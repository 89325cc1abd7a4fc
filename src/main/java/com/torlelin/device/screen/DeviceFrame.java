package com.torlelin.device.screen;

import com.torlelin.image.DeviceDriver;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.InputHandler;
import com.torlelin.utils.StringHelper;
import com.torlelin.utils.ThreadWaits;

import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;

/**
 * Immutable frame
 */
public final class DeviceFrame implements Frame2, Cloneable {

  /**
   * If this is too memory consuming, wrap the image with a weak referenced
   * object, and have e.g. device panel, implement it's own cache of last image,
   * instead of using the returned frame for last frame of the device
   */
  final public BufferedImage image;
  private final int index;
  /**
   * Held weakly so a frame does not keep its device alive. getDevice and getName must cope with a
   * collected device.
   */
  private final WeakReference<DeviceDriver> frameRef;
  private final long timestamp;
  private final String name;
   
  public DeviceFrame(BufferedImage image, int index, DeviceDriver currentFrame) {
    this(image, index, currentFrame, System.currentTimeMillis(), null);
  }

  public DeviceFrame(BufferedImage image, int index, DeviceDriver currentFrame, String name) {
    this(image, index, currentFrame, System.currentTimeMillis(), name);
  }
    
  private DeviceFrame(BufferedImage image, int index, DeviceDriver currentFrame, long timestamp,String name) {
    super();
    this.image = image;
    this.index = index;
    this.frameRef = new WeakReference<DeviceDriver>(currentFrame);
    this.timestamp = timestamp;
    this.name = name;
  }

  public DeviceFrame(InputHandler agent, boolean rotate, int retryDelay) {
    Frame2 f = agent.getScreenshot(rotate);
    // Index and device always come from the first screenshot, even when the retry supplies the
    // image.
    this.index = f.getIndex();
    this.frameRef = new WeakReference<DeviceDriver>(f.getDevice());
    // if retry is "on", and image is null - retry to get the frame from the
    // device.
    if (retryDelay > 0 && f.getImage() == null) {
      ThreadWaits.sleep(retryDelay);
      f = agent.getScreenshot(rotate);
      // if still fails - throw a runtime exception
      if (f.getImage() == null) {
        throw new RuntimeException("" + getDevice() + " was not identified");
      }
    }
    
    this.image = ImageUtils.cloneImage(f.getImage());
    this.timestamp = System.currentTimeMillis();
    this.name = null;
  }

  /**
   * -1 marks a frame without an image.
   */
  public int getWidth() {
    return getImage() == null ? -1 : getImage().getWidth();
  }

  public int getHeight() {
    return getImage() == null ? -1 : getImage().getHeight();
  }

  public BufferedImage getImage() {
    return image;
  }

  public int getIndex() {
    return index;
  }

  public DeviceDriver getDevice() {
    return frameRef.get();
  }

  public String getName() {
	  // Uses the device's text while it is still reachable. The stored name is used only once the
	  // device is collected or was null.
	  DeviceDriver f = frameRef.get();
    return f != null ? f.toString() : name;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Equal when index, device and image match. Timestamp and name are ignored.
   */
  public boolean equals(final Object o) {
    if (o == null || !(o instanceof DeviceFrame)) return false;

    final DeviceFrame d = (DeviceFrame) o;
    return getIndex() == d.getIndex() && StringHelper.areEqual(getDevice(), d.getDevice()) && StringHelper
            .areEqual(getImage(), d.getImage());
  }

  /**
   * Returns this instance, not a copy, and clone does the same. That relies on every field being
   * final.
   */
  public DeviceFrame copy() {
    return this;
  }

  @Override
  public Object clone() {
    return copy();
  }
}
