/*
 * Runs a background thread that keeps fetching device screen images and holds the latest one for
 * other threads. Each loop of run calls captureFrame, which tries the minicap stream, then the UI
 * automator frame collector, then ADB (the screencap grabber, a screen reader server, or the
 * device screenshot call). A captured image goes through storeImage, which can swap red and blue,
 * and then publishImage, which rotates it to match the portrait flag, records its size and sets
 * imageReady. waitForFrame and getPreferredSize poll those fields from other threads, and close
 * sets stop and interrupts the thread.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.DeviceController;
import com.torlelin.device.DeviceInfoProvider;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ScreenFrame;
import com.torlelin.device.android.ScreenFrameSource;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.ThreadWaits;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.channels.ClosedByInterruptException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class ScreenCapturer extends Thread {

  private static Logger log = Log4jConfigurator.getLogger(ScreenCapturer.class);
  private BufferedImage image;
  private int imageIndex = 0;
  private boolean imageReady = false;
  private Dimension size;
  private AndroidDevice device;
  private boolean portrait = false;
  /**
   * Volatile because close writes it from another thread while run reads it at the end of each
   * loop.
   */
  private volatile boolean stop = false;
  private Rotation landscapeRotation = Rotation._0;
  private Rotation portraitRotation = Rotation._270;
  private boolean useScreenReader = false;
  private boolean useScreencap = false;
  /**
   * Created lazily by captureFrame and replaced by a new instance after a failed read.
   */
  private AndroidScreenReader screenReader = null;
  private boolean paused = false;
  private PortForwarder settings;
  private AdbScreenGrabber screencapSource;
  private String bufferName;
  private DeviceController owner;
  private boolean redToBlue = false;
  private ScreenFrameSource frameCollector = null;
  private ScreenStream minicapCollector;

  public ScreenCapturer(AndroidDevice device, PortForwarder settings, String bufferName, boolean usePng, DeviceController owner, boolean redToBlue) {
    super("Screen capture");
    this.bufferName = bufferName;
    this.device = device;
    this.screencapSource = new AdbScreenGrabber(device, usePng, owner);
    this.settings = settings;
    image = null;
    size = new Dimension();
    this.owner = owner;
    this.redToBlue = redToBlue;
  }

  public void setRedToBlue(boolean redToBlue) {
    this.redToBlue = redToBlue;
  }

  /**
   * Polls every 20 ms until an image exists; when swapRB is true it also waits for imageReady,
   * that is, a frame published since the previous call. On timeout it returns the last image if
   * there is one, and throws otherwise.
   */
  public DeviceFrame waitForFrame(boolean swapRB, boolean fast) {
    // The fast timeout is the battery level with a floor of 500 ms: a level of 80 gives 500, a
    // value of 900 gives 900.
    long timeOut = fast ? Math.max(owner.getBatteryLevel(), 500) : 20000;
    long warnTime = fast ? 250 : 1500;
    long beginTime = System.currentTimeMillis();
    while ((image == null) || (swapRB && !imageReady)) {
      long currentTime = System.currentTimeMillis();
      long elapsedTime = currentTime - beginTime;
      if (elapsedTime > timeOut) {
        log.warn("Timeout getting image from the device: " + device.getSerialNumber());
        if (image != null) {
          return new DeviceFrame(image, imageIndex, owner);
        } else {
          throw new InternalException(null, "Timeout getting image from the device", InternalException.DEVICE_INTERACTION);
        }
      } else {
        ThreadWaits.sleep(20L);
      }
    }
    long totalTime = System.currentTimeMillis() - beginTime;
    if (totalTime > warnTime) {
      log.warn("Waited for image for a long time: " + totalTime + "ms. device: " + device.getSerialNumber());
    }
    // Cleared so that the next swapRB call waits for a fresh publishImage.
    imageReady = false;
    return new DeviceFrame(image, imageIndex, owner);
  }


  /**
   * Waits up to 15 s for publishImage to set a size, then returns the same Dimension object that
   * publishImage keeps updating, which may still be 0x0.
   */
  public Dimension getPreferredSize() {
    long beginTime = System.currentTimeMillis();
    // The loop ends as soon as either dimension is non-zero.
    while ((size.getHeight() == 0) && (size.getWidth() == 0)) {
      long currentTime = System.currentTimeMillis();
      long elapsedTime = currentTime - beginTime;
      if (elapsedTime > 15000) {
        log.debug("Get dimension timeout");
        break;
      } else {
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          // An interrupt does not end the wait; polling goes on until the size appears or the time
          // runs out.
          continue;
        }
      }
    }
    return size;
  }

  /**
   * Setting stop before interrupt lets run leave its loop after the current pass, and the
   * interrupt wakes its sleeps or closes a channel read in progress.
   */
  public void close() {
    stop = true;
    this.owner.getScreenInjector().resetOrientation();
    interrupt();
    if (this.screencapSource != null) {
      this.screencapSource.close();
    }
  }

  @Override
  public void run() {
    // Start of the current 60 s window used to count captures.
    long totalTime = System.currentTimeMillis();
    int fetchCount = 0;
    int exceptionCount = 0;
    // Available sources are read once at thread start, so later changes on the owner are not seen.
    boolean fromMinicap = owner.hasMinicapClient();
    boolean fromUiAutomator = owner.hasUiAutomator();
    boolean fromAdb = owner.hasAdbDevice();
    boolean firstTime = true;
    do {
      try {
        while (paused && !stop) {
          Thread.sleep(100);
        }
        boolean captured = captureFrame(fromMinicap, fromUiAutomator, fromAdb);
        long currentTime = System.currentTimeMillis();
        // Once 60 s have passed, the count is logged and the window and counter restart.
        if (currentTime - totalTime > 60000) {
          windowStartTime = 0;
          log.debug("total capture count (60 sec): " + owner + "(" + device.getSerialNumber() + ") :" + fetchCount);
          totalTime = System.currentTimeMillis();
          fetchCount = 0;
        }
        // The warning is logged once per run of failures, since firstTime is only reset by a
        // successful capture.
        if (!captured) {
          if (firstTime) {
            log.warn("fetch image failed");
            firstTime = false;
          }
        } else {
          firstTime = true;
          fetchCount++;
          // Incremented before firing, so listeners receive frame numbers starting at 1.
          imageIndex++;
          ScreenListenerRegistry.INSTANCE.fireScreenData(new DeviceFrame(image, imageIndex, owner));
        }
      } catch (ClosedByInterruptException ie) {
        log.warn("Screen Capture thread interrupted. device: " + device, ie);
        break;
      } catch (Exception e) {
        // exceptionCount is never reset: after ten caught exceptions the count is 10, and the
        // eleventh ends the thread.
        if (exceptionCount >= 10) {
          break;
        }
        if (!stop) {
          log.warn("Exception fetching image", e);
        }
        exceptionCount++;
      }

    } while (!stop);
    // Listeners are told the connection dropped whenever the loop exits, whether through stop, an
    // interrupt or too many exceptions.
    ScreenListenerRegistry.INSTANCE.fireConnectionChanged(owner, false);
  }

  boolean first = true;
  long windowStartTime = 0;
  private boolean sizeReported = false;

  /**
   * Returns true when a source handled the pass. With no device it sleeps 100 ms and still returns
   * true, although nothing is stored.
   */
  private boolean captureFrame(boolean fromMinicap, boolean fromUiAutomator, boolean fromAdb) throws Exception {

    if (device == null) {
      log.debug("Device is not ready");
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        return false;
      }
      return true;
    }

    // A minicap image turns off UI automator screenshots. A null image while the minicap collector
    // thread is alive returns false; a dead collector falls through to the later sources.
    if (fromMinicap) {
      if (minicapCollector != null) {
        BufferedImage im = minicapCollector.getScreenImage();
        if (im != null) {
          storeImage(im);
          if (frameCollector != null) {
            frameCollector.setScreenshotEnabled(false);
          }
          return true;
        } else {
          if (minicapCollector.isAlive()) {
            return false;
          } else {
            log.trace("minicap collector stopped");
          }
        }
      }
    }

    if (fromUiAutomator) {
      if (frameCollector != null) {
        // Screenshots are re-enabled here because a successful minicap pass turns them off.
        frameCollector.setScreenshotEnabled(true);
        ScreenFrame frame = frameCollector.getFrame(10000L);
        // frame is used without a null check, so getFrame must return an object even after its 10
        // second wait.
        if (frame.image != null) {
          first = false;
          storeImage(frame.image);
          return true;
        }
      }

    }

    if (fromAdb) {
      if (this.useScreenReader) {
        BufferedImage img = null;
        // The screencap path returns straight away and never touches the screen reader.
        if (this.useScreencap) {
          img = screencapSource.captureScreenshot();
          storeImage(img);
          return true;
        }

        // If the first launch throws, the server is installed and launched again; a second failure
        // propagates to run.
        if (screenReader == null) {
          screenReader = new AndroidScreenReader(device, settings, bufferName);
          try {
            screenReader.launchServer();
          } catch (Exception e) {
            screenReader.installServer();
            screenReader.launchServer();
          }
        }
        try {
          // Locking on the device object serialises with other code that locks it, such as the
          // sync pull in AdbScreenGrabber.
          synchronized (device) {
            img = screenReader.readScreenImage();
          }
        } catch (Exception e) {
          { //try once again if failed
            screenReader = new AndroidScreenReader(device, settings, bufferName);
            screenReader.launchServer();
            synchronized (device) {
              img = screenReader.readScreenImage();
            }
          }
        }
        storeImage(img);
      } else {
        byte[] screenShot;
        synchronized (device) {
          screenShot = device.getScreenshot();
        }
        if (screenShot != null) {
          log.trace("New screen shot received for device: " + device.getSerialNumber());
          InputStream in = new ByteArrayInputStream(screenShot);
          storeImage(ImageIO.read(in));
        } else {
          log.error("Failed getting screenshot through ADB for device " + device.getSerialNumber());
        }
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Whatever is set here is overwritten by storeImage on the next stored frame.
   */
  public synchronized void setPortrait(boolean portrait) {
    this.portrait = portrait;
  }

  public boolean isPortrait() {
    return portrait;
  }


  private void storeImage(BufferedImage im) {
    owner.getScreenInjector().configureOnce(owner, this, im.getWidth(), im.getHeight());
    // portrait takes the injector's isLandscape result and drives the streaming flag and rotation
    // in publishImage.
    portrait = owner.getScreenInjector().isLandscape();
    image = im;
    if (redToBlue) {
      BufferedImage im2 = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < image.getHeight(); y++) {
        for (int x = 0; x < image.getWidth(); x++) {
          int c = image.getRGB(x, y);
          c = c & 0x00ffffff;
          // Swaps the low and high bytes and drops alpha: 0xFF112233 becomes 0x00112233, then
          // 0x332211.
          c = (c & 0x0000ff00) |
              ((c & 0x00ff0000) >> 16) |
              ((c & 0x000000ff) << 16);
          im2.setRGB(x, y, c);
        }
      }
      image = im2;
    }
    publishImage();
  }


  private void publishImage() {
    // The automation injector's streaming flag is kept equal to portrait.
    if (owner.getAutomationInjector().isStreaming() != portrait) {
      owner.getAutomationInjector().setStreaming(portrait);
    }
    // Rotation only happens when the image shape disagrees with the flag: a taller-than-wide image
    // in portrait mode, or a wider-than-tall one otherwise.
    if (portrait && (image.getHeight() > image.getWidth())) {
      image = ImageUtils.rotate(image, portraitRotation);
    } else if (!portrait && (image.getHeight() < image.getWidth())) {
      image = ImageUtils.rotate(image, landscapeRotation);
    }
    size.setSize(image.getWidth(), image.getHeight());
    imageReady = true;
    // The screen size is reported once, from the first published image, as width x height, for
    // example "1920x1080".
    if (!sizeReported) {
      DeviceInfoProvider.getInstance().getGenericInfo(owner).setScreenSize(image.getWidth() + "x" + image.getHeight());
      sizeReported = true;
    }
  }


  public void setLandscapeRotation(Rotation landscapeRotation) {
    // A null rotation falls back to the default of zero.
    if (landscapeRotation == null) {
      landscapeRotation = Rotation._0;
    }
    this.landscapeRotation = landscapeRotation;
  }

  public void setPortraitRotation(Rotation portraitRotation) {
    // A null rotation falls back to the default of 270.
    if (portraitRotation == null) {
      portraitRotation = Rotation._270;
    }
    this.portraitRotation = portraitRotation;
  }

  public void setUseScreenReader(boolean useScreenReader) {
    this.useScreenReader = useScreenReader;
  }

  public void setUseScreencap(boolean useScreencap) {
    this.useScreencap = useScreencap;
  }

  public void setFrameCollector(ScreenFrameSource frameCollector) {
    this.frameCollector = frameCollector;
  }

  public void setMinicapCollector(ScreenStream minicapStreamer) {
    this.minicapCollector = minicapStreamer;
  }
}
